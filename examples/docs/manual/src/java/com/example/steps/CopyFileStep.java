/*
 * A sample step whose annotations declare its name and two parameters, one required by default and
 * one optional under its own name.
 */
package com.example.steps;

import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.rules.StepParameter;

@StepMetadata(name = "copy-file")
public class CopyFileStep {
    @StepParameter(description = "The file to copy")
    private String source;

    @StepParameter(name = "target-path", description = "Where the file goes", required = false)
    private String targetPath;
}
