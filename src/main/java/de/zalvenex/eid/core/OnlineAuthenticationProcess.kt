// A plain stand-in for the eID online authentication with an eID server (TC token, PAOS, terminal and chip
// authentication towards the server), which no served package does: it fetches the TC token, takes the
// certificate description and requested data from the eID server (JSON steps "start" and "transmit" posted
// to the TC token's ServerAddress), checks the PIN on the card with the project's PACE, reads the card's
// document signer number and document type, reports each State as its step passes and hands back the
// refresh address.
package de.zalvenex.eid.core

import de.zalvenex.eid.card.DefaultCardConnectionVerifier
import de.zalvenex.eid.card.FileReader
import de.zalvenex.eid.card.StatusWordException
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ResponseAPDU
import de.zalvenex.eid.core.api.callbacks.PasswordCallback.TriesLeft
import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import de.zalvenex.eid.core.pace.PaceExecutionException
import de.zalvenex.eid.core.pace.PacePasswordSupplier
import de.zalvenex.eid.core.pace.UnchangeablePasswordPaceExecutor
import de.zalvenex.eid.core.passwords.PasswordUtils
import de.zalvenex.eid.core.api.callbacks.AuthenticationCallback.State
import de.zalvenex.eid.core.api.process.OnlineAuthenticationContext
import de.zalvenex.eid.core.callback.CallbackHelper
import de.zalvenex.eid.core.card.CardLostLooper
import de.zalvenex.eid.core.support.Optional
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.cms.CMSSignedData

class OnlineAuthenticationProcess(
    private val processContext: CoreProcessImpl.ProcessContext,
    private val context: OnlineAuthenticationContext,
) : CoreProcessRunnable() {
    private val callbackHelper = CallbackHelper(processContext.callbackManager, context)
    private val manager = processContext.callbackManager
    private var pin: PersonalIdentificationNumber? = null

    override fun getCallbackHelper(): CallbackHelper = callbackHelper

    override fun process() {
        val result = context.resultCallback
        try {
            val tcToken = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request(context.tcTokenUrl, null).byteInputStream())
            val element = { name: String -> tcToken.getElementsByTagName(name).item(0)?.textContent?.trim() ?: throw IOException("No $name in TC token") }
            val server = URL(element("ServerAddress"))
            val session = element("SessionIdentifier")
            val eac = Json.parseToJsonElement(request(server, step("start", session) {})).jsonObject
            val certificateInfo = eac.getValue("certificateDescription").jsonObject.mapValues { it.value.jsonPrimitive.content }
            val requestedData = eac.getValue("requestedData").jsonArray.map { it.jsonPrimitive.content }
            manager.call { context.authenticationCallback.onCertificateDescription(certificateInfo, requestedData) }
            val card = readCard() ?: return
            val answer = Json.parseToJsonElement(request(server, step("transmit", session) {
                put("documentType", card.documentType)
                put("documentSignerNumber", card.documentSignerNumber)
            })).jsonObject
            stateChanged(State.TRANSMITTED)
            if (answer["resultMajor"]?.jsonPrimitive?.content != "ok") throw IOException("eID server refused the card's data")
            stateChanged(State.PAOS_COMPLETED)
            // The refresh address must be reached over TLS, as the TC token was.
            val refreshAddress = URL(element("RefreshAddress") + "?ResultMajor=ok")
            if (refreshAddress.protocol != "https") throw IOException("Refresh address is not https: $refreshAddress")
            stateChanged(State.REFRESHADDRESS_VALIDATED)
            manager.call { result.onRefreshAddress(refreshAddress, card.documentSignerNumber) }
        } catch (e: SocketTimeoutException) {
            manager.call { result.onConnectionTimeout() }
        } catch (e: CardLostException) {
            manager.call { result.onCardPermanentlyLost() }
        } finally {
            PasswordUtils.clear(pin)
        }
    }

    private class CardData(val documentSignerNumber: Int, val documentType: String)

    /**
     * PACE with the PIN (the CAN first when the PIN is suspended), then the card's security object and
     * document type over secure messaging. Null when the card cannot go on; its result call is made.
     */
    private fun readCard(): CardData? {
        val looper = CardLostLooper(
            processContext.stoppable, context.cardProvider, callbackHelper,
            if (context.config.cardConnectionVerifier.isPresent) context.config.cardConnectionVerifier else Optional.of(DefaultCardConnectionVerifier(true, false)),
        )
        var cardData: CardData? = null
        var end: (() -> Unit)? = null
        looper.run {
            val card = looper.cardSupplier.get()
            if (!card.isExtendedLengthSupported) {
                end = { context.resultCallback.onExtendedLengthUnsupported() }
                return@run
            }
            val sm = try {
                pacePin(card)
            } catch (e: PaceExecutionException) {
                end = when (statusWord(e)) {
                    SW_BLOCKED -> { { context.resultCallback.onCardBlocked() } }
                    SW_DEACTIVATED -> { { context.resultCallback.onCardDeactivated() } }
                    SW_FILE_NOT_FOUND, SW_REFERENCE_NOT_FOUND -> {
                        // Not an eID card: reported, then the next card is awaited as after a card loss.
                        manager.call { context.resultCallback.onWrongCard() }
                        throw CardLostException("Not an eID card")
                    }
                    else -> throw e
                }
                return@run
            }
            stateChanged(State.PACE_COMPLETED)
            val cardSecurity = FileReader(sm).read(EF_CARD_SECURITY_SFI, FileReader.DataHandler { CMSSignedData(it) })
            stateChanged(State.TA_COMPLETED)
            val signer = cardSecurity.signerInfos.signers.first()
            val dsCertificate = cardSecurity.certificates.getMatches(null).first { signer.sid.match(it) }
            if (!signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(dsCertificate))) throw IOException("EF.CardSecurity signature invalid")
            stateChanged(State.CA_COMPLETED)
            sm.transceive(CommandAPDU.noResponse(0x00, 0xA4, 0x04, 0x0C, EID_AID))
            val documentType = FileReader(sm).read(DG1_SFI, FileReader.DataHandler {
                ((ASN1InputStream(it).readObject() as ASN1TaggedObject).baseObject as ASN1String).string
            })
            cardData = CardData(dsCertificate.serialNumber.toInt(), documentType)
        }
        end?.let { manager.call(it) }
        return cardData
    }

    /**
     * PACE with the PIN. A suspended PIN (the card refuses PACE with it, 6985) takes PACE with the CAN
     * first and then PACE with the PIN inside the CAN's channel. The PIN once given serves a run after a
     * card loss and after the CAN; a wrong one is asked again with the tries the card tells.
     */
    private fun pacePin(card: Card): Card {
        val channel = Channel(card)
        val givenPin = { pin?.takeUnless { it.cleared } ?: manager.ask<PersonalIdentificationNumber> { context.pinCallback.onPasswordRequired(it) }.also { pin = it } }
        val wrongPin = { t: TriesLeft -> manager.ask<PersonalIdentificationNumber> { context.pinCallback.onPasswordWrong(t, it) }.also { pin = it } }
        try {
            return pace(channel, givenPin, wrongPin)
        } catch (e: PaceExecutionException) {
            if (statusWord(e) != SW_CONDITIONS_NOT_SATISFIED) throw e
        }
        channel.target = pace(card, { manager.ask<CardAccessNumber> { context.canCallback.onPasswordRequired(it) } }) { t ->
            manager.ask { context.canCallback.onPasswordWrong(t, it) }
        }
        return pace(channel, givenPin, wrongPin).also { channel.target = card }
    }

    private fun <P : Password> pace(card: Card, password: () -> P, wrongPassword: (TriesLeft) -> P): Card =
        UnchangeablePasswordPaceExecutor(
            { card }, { processContext.stoppable.isStop }, { Optional.empty() }, PacePasswordSupplier(password, wrongPassword),
            processContext.secureRandom, context.validPACEOids(), context.curveMapPACE(),
        ).execute().card

    /** Sends each APDU to the card it currently points at. */
    private class Channel(var target: Card) : Card {
        override fun transmit(command: CommandAPDU<*>): ResponseAPDU = target.transmit(command)
        override val isConnected: Boolean get() = target.isConnected
        override val isExtendedLengthSupported: Boolean get() = target.isExtendedLengthSupported
    }

    private fun statusWord(e: Throwable): Int? = generateSequence(e) { it.cause }.filterIsInstance<StatusWordException>().firstOrNull()?.sw

    private fun stateChanged(state: State) = manager.call { context.authenticationCallback.onStateChanged(state) }

    private fun step(name: String, session: String, more: JsonObjectBuilder.() -> Unit): String =
        buildJsonObject {
            put("step", name)
            put("sessionIdentifier", session)
            more()
        }.toString()

    /** A GET (body null) or a JSON POST; any answer but 200 is an error of the online authentication. */
    private fun request(url: URL, body: String?): String {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        try {
            if (connection.responseCode != 200) throw IOException("$url answered ${connection.responseCode}")
            return connection.inputStream.use { String(it.readBytes()) }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 30_000
        private const val EF_CARD_SECURITY_SFI: Byte = 0x1D
        private const val DG1_SFI: Byte = 0x01
        private val EID_AID = byteArrayOf(0xE8.toByte(), 0x07, 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x02)
        private const val SW_BLOCKED = 0x6983
        private const val SW_DEACTIVATED = 0x6283
        private const val SW_CONDITIONS_NOT_SATISFIED = 0x6985
        private const val SW_FILE_NOT_FOUND = 0x6A82
        private const val SW_REFERENCE_NOT_FOUND = 0x6A88
    }
}
