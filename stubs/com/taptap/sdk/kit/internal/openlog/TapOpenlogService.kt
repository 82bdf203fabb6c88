// Stand-in for the SDK kit's openlog service, which no registry serves: it hands out one openlog per
// project and version.
package com.taptap.sdk.kit.internal.openlog

class TapOpenlogService {

    private data class ProjectOpenlog(val project: String, val version: String) : ITapOpenlog

    private val openlogs = HashMap<Pair<String, String>, ITapOpenlog>()

    @Synchronized
    fun obtainOpenlog(project: String, version: String): ITapOpenlog =
        openlogs.getOrPut(project to version) { ProjectOpenlog(project, version) }
}
