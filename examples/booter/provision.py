# provisioning script that the CLI hands to the server
repository.create(factory.configurationItem("Infrastructure/localhost", "overthere.LocalHost", {"os": "UNIX"}))
