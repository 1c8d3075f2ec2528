/*
 * Factories for SDK exceptions with fixed error codes; paramIsNull goes through invalidParams, so
 * a null parameter reports the invalid-parameter code.
 */
package com.sendbird.android

@PublishedApi
internal object Exceptions {
    fun malformedData(msg: String): SendBirdException = SendBirdException(msg, 800130)

    fun invalidParams(msg: String): SendBirdException = SendBirdException(msg, 800110)
    fun paramIsNull(paramName: String): SendBirdException = invalidParams("parameter $paramName should not be null")

    fun queryInProgress(): SendBirdException {
        return SendBirdException("Query in progress.", 800170);
    }
}
