/*
 * Writes a Derby-backed repository config into the server's centralConfiguration folder, creating
 * that folder if it is missing and replacing any earlier deploy-repository.yaml, then returns the
 * text it wrote.
 */
package com.torrotro.gradle.plugins.integration2.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class DeployRepositoryYaml extends DefaultTask {

    @TaskAction
    def write() {
        def content = '''xl.repository:
  artifacts:
    root: build/artifacts
  database:
    db-driver-classname: "org.apache.derby.iapi.jdbc.AutoloadedDriver"
    db-url: "jdbc:derby:repository/db;create=true"
    db-username: ""
    db-password: ""
'''

        def centralConfiguration = new File("${project.integrationServer.getServerWorkingDir(project)}/centralConfiguration")
        centralConfiguration.mkdirs()
        new File("$centralConfiguration/deploy-repository.yaml").text = content

        return content
    }
}
