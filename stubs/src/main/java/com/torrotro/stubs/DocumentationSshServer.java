/*
 * Stand-in for the documentation server: a small SSH server (Apache sshd, SCP and SFTP) on port 22 of this machine
 * that accepts one user and password and keeps every uploaded path under a root folder.
 * Usage: DocumentationSshServer <root folder> <user> <password> [port]
 */
package com.torrotro.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class DocumentationSshServer {
    public static void main(String[] args) throws Exception {
        Path root = Files.createDirectories(Paths.get(args[0]).toAbsolutePath());
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(args.length > 3 ? Integer.parseInt(args[3]) : 22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(System.getProperty("java.io.tmpdir"), "documentation-ssh-host.key")));
        server.setPasswordAuthenticator((user, password, session) -> user.equals(args[1]) && password.equals(args[2]));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setCommandFactory(new ScpCommandFactory());
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
        System.out.println("SSH server on localhost:" + server.getPort() + ", files under " + root);
        Thread.currentThread().join();
    }
}
