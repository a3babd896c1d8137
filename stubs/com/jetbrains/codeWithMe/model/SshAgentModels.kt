// Stand-in for the generated protocol models of SSH agent forwarding.
package com.jetbrains.codeWithMe.model

class RequestIdentitiesArg(val requesterProcessInfo: String?)

class SignRequestArg(val key: ByteArray, val data: ByteArray, val flags: UInt, val requesterProcessInfo: String?)

sealed class SignRequestResult
class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
object FailureSignRequestResult : SignRequestResult()
