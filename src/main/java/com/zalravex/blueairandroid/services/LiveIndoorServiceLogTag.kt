package com.zalravex.blueairandroid.services

// Supplies the log tag for LiveIndoorService.
private object LiveIndoorServiceLogTag : () -> String {
    /**
     * The class name is looked up on every call and not cached.
     */
    override fun invoke(): String {
        return LiveIndoorService::class.java.simpleName
    }
}
