package id.biz.manjifood.gateway.core.network

import java.io.IOException

// One exception for every server response a screen might want to branch on.
// `code` is the machine token; `status` is the HTTP status. The message is
// the server's own text.
class ApiException(val status: Int, val code: String, message: String) : IOException(message)
