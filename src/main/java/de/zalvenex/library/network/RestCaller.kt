/*
 * Declares REST calls that report their outcome through callbacks instead of return values. GET
 * calls decode the answer with the given serializer, and POST calls send JSON or JPEG bytes.
 * postMultiple sends a batch of upload tasks and reports progress as it goes. Every callback type
 * extends ErrorCallback, so failures arrive through onError.
 */
package de.zalvenex.library.network

import kotlinx.serialization.KSerializer
import java.net.URL

interface RestCaller {
    fun <ExpectedAnswerT> get(
        serializer: KSerializer<ExpectedAnswerT>,
        path: String,
        answerCallback: AnswerCallback<ExpectedAnswerT>
    )

    /**
     * This variant takes a full URL instead of a path.
     */
    fun <ExpectedAnswerT> get(
        serializer: KSerializer<ExpectedAnswerT>,
        url: URL,
        answerCallback: AnswerCallback<ExpectedAnswerT>
    )

    fun post(path: String, json: String, answerCallback: AnswerCallback<Unit>)
    fun post(
        path: String,
        jpgContent: ByteArray,
        answerCallback: AnswerCallback<Unit>
    )

    fun postMultiple(
        uploads: List<UploadTask>,
        postMultipleCallback: PostMultipleCallback
    )

    interface ErrorCallback {
        fun onError(exception: Exception)
    }

    interface AnswerCallback<ExpectedAnswerT>: ErrorCallback {
        fun onSuccess(answer: ExpectedAnswerT)
    }

    interface PostMultipleCallback: ErrorCallback {
        fun onProgressChanged(newProgress: Int)
        fun onSuccess()
    }
}
