/*
 * Voice resumes only when requested by voice, connected, and the model is installed.
 */
package com.cydaren.remote

object SpeechModelResumePolicy {
    fun shouldResumeVoice(requestedFromVoice: Boolean, connected: Boolean, modelInstalled: Boolean): Boolean {
        return requestedFromVoice && connected && modelInstalled
    }
}
