package com.torrotro.deployit.documentation.teststeps

import com.torrotro.deployit.plugin.api.rules.StepMetadata
import com.torrotro.deployit.plugin.api.rules.StepParameter

@StepMetadata(name = 'sample')
class SampleStep {
    @StepParameter(description = 'Where it goes', required = false)
    private String target
}
