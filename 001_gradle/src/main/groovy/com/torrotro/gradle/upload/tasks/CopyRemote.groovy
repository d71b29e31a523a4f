/*
 * Copies the source folder to destinationPath on hostname over SSH (SFTP channel of a served SSH
 * client), logging in with username and password. Settings come through convention mapping.
 */
package com.torrotro.gradle.upload.tasks

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.SftpException
import org.gradle.api.internal.ConventionTask
import org.gradle.api.tasks.TaskAction

class CopyRemote extends ConventionTask {
    String hostname
    String username
    String password
    String protocol
    String destinationPath
    String os
    String connectionType
    def source

    @TaskAction
    void copy() {
        def session = new JSch().getSession(getUsername(), getHostname(), 22)
        session.password = getPassword()
        session.setConfig('StrictHostKeyChecking', 'no')
        session.connect()
        try {
            def sftp = session.openChannel('sftp') as ChannelSftp
            sftp.connect()
            logger.lifecycle("Copying ${project.file(getSource())} to ${getHostname()}:${getDestinationPath()}")
            upload(sftp, project.file(getSource()), getDestinationPath())
            sftp.disconnect()
        } finally {
            session.disconnect()
        }
    }

    private static void upload(ChannelSftp sftp, File from, String to) {
        mkdirs(sftp, to)
        from.eachFile { File f ->
            if (f.directory) {
                upload(sftp, f, "$to/${f.name}")
            } else {
                sftp.put(f.absolutePath, "$to/${f.name}")
            }
        }
    }

    private static void mkdirs(ChannelSftp sftp, String path) {
        String current = path.startsWith('/') ? '' : '.'
        path.split('/').findAll { it }.each { part ->
            current += "/$part"
            try {
                sftp.stat(current)
            } catch (SftpException ignored) {
                sftp.mkdir(current)
            }
        }
    }
}
