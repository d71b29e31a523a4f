/*
 * The `xl-repositories` plug-in that the documentation plug-ins apply by id: the repositories a build resolves from.
 */
package com.torrotro.gradle.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project

class XlRepositoriesPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.repositories.mavenLocal()
        project.repositories.mavenCentral()
    }
}
