/*
 * Holds host, login and path settings for copying to a remote machine, defaulting to a Unix target
 * over SSH using SCP.
 */
package com.torrotro.gradle.upload.tasks

import com.torrotro.overthere.OperatingSystemFamily
import com.torrotro.overthere.ssh.SshConnectionBuilder
import com.torrotro.overthere.ssh.SshConnectionType

class CopyRemoteExtension {
    String hostname
    String username
    String password
    String destinationBasePath
    String projectPath
    /**
     * The initializer calls unix(), so os starts as the UNIX family name; windows() gives the
     * value for a Windows host.
     */
    String os = unix()
    String protocol = SshConnectionBuilder.SSH_PROTOCOL
    String connectionType = SshConnectionType.SCP.name()

    def source

    String windows() {
        OperatingSystemFamily.WINDOWS.name()
    }

    String unix() {
        OperatingSystemFamily.UNIX.name()
    }
}
