// Stand-in for the generated protocol models of the embedded browser's queries.
package com.jetbrains.rd.ide.model

class RdCefFrame(val identifier: String, val url: String)

class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

sealed class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()
