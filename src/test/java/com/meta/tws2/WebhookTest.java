/*
 * Posts WhatsApp webhook payloads built by metaText and metaMessage and checks where each message
 * goes. It checks this through the stored StateConversation and HistoryConversationItem documents
 * and the calls captured by the outside recorder. The stored state picks the route: normal reaches
 * the /botpress/whatsapp path, thinkagent the advisor path of the stored callback, and lhia the
 * question endpoint with a Keycloak token. Keywords in the text switch the state. Tests set the
 * starting state with storeState and register outside replies before posting, because a reply must
 * exist when the call is made.
 */
package com.meta.tws2;

import static org.assertj.core.api.Assertions.assertThat;

import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Documents.StateConversation;
import com.meta.tws2.utils.StatusUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Meta webhook: verification, the core flow and its routing by conversation state.
 */
class WebhookTest extends AppTestBase {

    private static final String USER = "593991111111";

    private StateConversation state() {
        return mongo.findById(USER, StateConversation.class).block();
    }

    /**
     * The blocking save makes the state exist before the webhook reads it.
     */
    private void storeState(String state, String callbackId) {
        mongo.save(new StateConversation(USER, state, callbackId)).block();
    }

    @Test
    void verifyEchoesTheChallengeOnlyForTheRightToken() {
        // Only the token "local-verify-token" gets the challenge echoed; any other token is
        // answered 403.
        client.get().uri("/webhook?hub.verify_token=local-verify-token&hub.challenge=abc").exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("abc");
        client.get().uri("/webhook?hub.verify_token=other&hub.challenge=abc").exchange()
                .expectStatus().isForbidden();
    }

    @Test
    void aTextFromANewNumberStartsANormalConversationAndReachesBotpress() {
        // A number with no stored state gets the normal state on DEFAULT_CHANNEL. Its text is
        // stored as a USER item carrying the incoming message id and nick.
        postJson("/webhook", metaText(USER, "hola")).expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
        assertThat(state().getCallbackId()).isEqualTo(DEFAULT_CHANNEL);
        HistoryConversationItem item = stored(HistoryConversationItem.class, 1).get(0);
        assertThat(item.getMessage()).isEqualTo("hola");
        assertThat(item.getMessageMetaId()).isEqualTo("wamid.in");
        assertThat(item.getRol()).isEqualTo("USER");
        assertThat(item.getNick()).isEqualTo("Ana");
        // The original Meta payload is forwarded, so the text sits at its usual path inside entry
        // and changes.
        assertThat(OUTSIDE.requests("/botpress/whatsapp").get(0).json()
                .at("/entry/0/changes/0/value/messages/0/text/body").asText()).isEqualTo("hola");
    }

    @Test
    void theAsesorKeywordMovesToThinkAgentAndTheNextMessageGoesToTheStoredCallback() {
        storeState(StatusUtil.ST_NORMAL, VENTAS);

        // Mixed case and an inner space still match the advisor keyword. The first WhatsApp call
        // marks the incoming message as read.
        postJson("/webhook", metaText(USER, "Ases or")).expectStatus().isOk();
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_THINKAGENT);
        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().path("status").asText()).isEqualTo("read");

        postJson("/webhook", metaText(USER, "necesito ayuda")).expectStatus().isOk();
        List<OutsideRecorder.Request> sent = OUTSIDE.requests("/thinkagent/" + VENTAS);
        // Two advisor calls: the first from the keyword turn, the second carrying the next text
        // and the sender's nick. The bot path is never used once the state is thinkagent.
        assertThat(sent).hasSize(2);
        assertThat(sent.get(1).json().at("/payload/content").asText()).isEqualTo("necesito ayuda");
        assertThat(sent.get(1).json().path("nick").asText()).isEqualTo("Ana");
        assertThat(OUTSIDE.requests("/botpress/whatsapp")).isEmpty();
    }

    @Test
    void theLhiaKeywordMovesToLhiaAndTheNextQuestionGetsItsAnswerAndButton() {
        // The reply holds one product and the response "ADD_PRODUCT", which is turned into an
        // interactive button below.
        OUTSIDE.reply("/lhia/marcimex/questionV2", 200, """
                {"response":"ADD_PRODUCT","listProductVectorial":[{"id":"101","titulo":"Celular A15","precio":"199.00",
                "descripcion":"Celular de 128 GB","link":"http://shop/101","imagenUrl":"http://shop/101.jpg"}]}""");

        postJson("/webhook", metaText(USER, "lhia")).expectStatus().isOk();
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_LHIA);

        postJson("/webhook", metaText(USER, "quiero un celular")).expectStatus().isOk();
        List<OutsideRecorder.Request> questions = OUTSIDE.requests("/lhia/marcimex/questionV2");
        // Index 1 because the keyword message itself also reaches the question endpoint; the
        // second call carries the follow-up text and the default bearer token.
        assertThat(questions.get(1).json().path("question").asText()).isEqualTo("quiero un celular");
        assertThat(questions.get(1).headers().get("Authorization")).containsExactly("Bearer access-1");
        // The button is the last WhatsApp call: its reply id is LHIA's response, and its header
        // image is the product's imagenUrl.
        OutsideRecorder.Request button = OUTSIDE.requests(WHATSAPP).get(OUTSIDE.requests(WHATSAPP).size() - 1);
        assertThat(button.json().at("/interactive/action/buttons/0/reply/id").asText()).isEqualTo("ADD_PRODUCT");
        assertThat(button.json().at("/interactive/header/image/link").asText()).isEqualTo("http://shop/101.jpg");
        // Six history items are stored across both turns, including the user's question and the
        // "Producto Encontrado" entry.
        assertThat(stored(HistoryConversationItem.class, 6)).extracting(HistoryConversationItem::getMessage)
                .contains("quiero un celular", "Producto Encontrado");
        // Each question exchange signs out, so the second turn makes the second logout, again with
        // the default refresh token.
        assertThat(OUTSIDE.requests("/keycloak/logout").get(1).body()).contains("refresh_token=refresh-1");
    }

    @Test
    void aFileInLhiaStateGetsTheTextOnlyReply() {
        storeState(StatusUtil.ST_LHIA, DEFAULT_CHANNEL);
        // The media lookup reply is registered, but in the lhia state an audio file only earns the
        // fixed text and never reaches the question endpoint.
        OUTSIDE.reply("/whatsapp/media/55", 200, "{\"url\":\"http://files/55.ogg\"}");

        postJson("/webhook", metaMessage(USER, "\"id\":\"wamid.a\",\"type\":\"audio\",\"audio\":{\"id\":\"55\"}"))
                .expectStatus().isOk();

        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText())
                .isEqualTo(StatusUtil.NOT_FILES_TO_LIHIA);
        assertThat(OUTSIDE.requests("/lhia/marcimex/questionV2")).isEmpty();
    }

    @Test
    void finalizarInNormalStateSendsTheLhiaEventAndItsMessage() {
        storeState(StatusUtil.ST_LHIA, DEFAULT_CHANNEL);
        // The reply's hasEvent is false, so only its message is expected to be sent on.
        OUTSIDE.reply("/lhia/purchase/saveActivity", 200,
                "{\"success\":true,\"payload\":{\"message\":\"Gracias por visitar Northwind\",\"hasEvent\":false}}");

        postJson("/webhook", metaText(USER, "finalizar")).expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
        // "finalizar" is sent to saveActivity as the FINALIZAR activity, the state drops to
        // normal, and the bot path stays unused.
        assertThat(OUTSIDE.requests("/lhia/purchase/saveActivity").get(0).json().path("activity").asText())
                .isEqualTo("FINALIZAR");
        assertThat(OUTSIDE.requests(WHATSAPP).get(1).json().at("/text/body").asText())
                .isEqualTo("Gracias por visitar Marcimex");
        assertThat(OUTSIDE.requests("/botpress/whatsapp")).isEmpty();
    }

    @Test
    void aClosedChatNoticeInNormalStateSendsFinalizarAndAnUnsuccessfulAnswerStillSignsOut() {
        storeState(StatusUtil.ST_NORMAL, DEFAULT_CHANNEL);
        OUTSIDE.reply("/lhia/purchase/saveActivity", 200,
                "{\"success\":false,\"payload\":{\"message\":\"No hay carrito\",\"hasEvent\":false}}");

        // The advisor's closing notice in the normal state also triggers FINALIZAR.
        postJson("/webhook", metaText(USER, "El chat fue cerrado por el asesor")).expectStatus().isOk();

        assertThat(OUTSIDE.requests("/lhia/purchase/saveActivity").get(0).json().path("activity").asText())
                .isEqualTo("FINALIZAR");
        // Even with success false, the payload's message is sent to the user, and one logout
        // follows.
        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText()).isEqualTo("No hay carrito");
        assertThat(OUTSIDE.requests("/keycloak/logout")).hasSize(1);
        assertThat(OUTSIDE.requests("/botpress/whatsapp")).isEmpty();
    }

    @Test
    void aPlainLhiaAnswerWithoutButtonsIsSentAndSignsOut() {
        storeState(StatusUtil.ST_LHIA, DEFAULT_CHANNEL);
        // An empty product list means a plain text answer, with no button.
        OUTSIDE.reply("/lhia/marcimex/questionV2", 200, "{\"response\":\"Hola, soy Lhia\",\"listProductVectorial\":[]}");

        postJson("/webhook", metaText(USER, "hola")).expectStatus().isOk();

        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText()).isEqualTo("Hola, soy Lhia");
        // The plain-answer path signs out once as well.
        assertThat(OUTSIDE.requests("/keycloak/logout")).hasSize(1);
    }

    @Test
    void theRatingPhraseFromTheUserReturnsToNormal() {
        storeState(StatusUtil.ST_THINKAGENT, VENTAS);

        // The rating phrase arriving as the user's text ends the advisor state.
        postJson("/webhook", metaText(USER, "Por favor califica esta conversación")).expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
    }

    @Test
    void aReplyToTheUsersOwnImageReachesTheAdvisor() {
        storeState(StatusUtil.ST_THINKAGENT, DEFAULT_CHANNEL);
        OUTSIDE.reply("/whatsapp/media/777", 200, "{\"url\":\"http://files/777.jpg\"}");
        // The first image registers message wamid.i, whose id the reply's context points to below.
        postJson("/webhook", metaMessage(USER, "\"id\":\"wamid.i\",\"type\":\"image\",\"image\":{\"id\":\"777\"}"));

        postJson("/webhook", metaMessage(USER, "\"id\":\"wamid.r\",\"type\":\"text\",\"context\":{\"id\":\"wamid.i\"},"
                + "\"text\":{\"body\":\"y esta foto?\"}")).expectStatus().isOk();

        // Index 1 is the reply, after the image's own advisor call; it carries the text even
        // though it quotes an image.
        assertThat(OUTSIDE.requests("/thinkagent/" + DEFAULT_CHANNEL).get(1).json().at("/payload/content").asText())
                .isEqualTo("y esta foto?");
    }

    @Test
    void aCampaignConversationSendsTheCampaignTextToThinkAgent() {
        // Puts the number in the campaign state on COBRANZAS with template "Paga hoy".
        postJson("/webhook/tsa/sendMessage/api/integration/campaign-state",
                "{\"phone\":\"+" + USER + "\",\"canal\":\"" + COBRANZAS + "\",\"templateName\":\"Paga hoy\"}")
                .expectStatus().isOk();
        stored(com.meta.tws2.Documents.CampaignModel.class, 1);

        postJson("/webhook", metaText(USER, "ya pague")).expectStatus().isOk();

        // In the campaign state, the user's text and the template name are joined in one formatted
        // message to the campaign's channel. The state then becomes thinkagent.
        assertThat(OUTSIDE.requests("/thinkagent/" + COBRANZAS).get(0).json().at("/payload/content").asText())
                .isEqualTo("*Msg usuario:* ya pague\n*Campaña:* Paga hoy");
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_THINKAGENT);
    }

    @Test
    void anImageResolvesItsMediaUrlForTheAdvisor() {
        storeState(StatusUtil.ST_THINKAGENT, DEFAULT_CHANNEL);
        OUTSIDE.reply("/whatsapp/media/777", 200, "{\"url\":\"http://files/777.jpg\",\"id\":\"777\"}");

        postJson("/webhook", metaMessage(USER, "\"id\":\"wamid.i\",\"type\":\"image\",\"image\":{\"id\":\"777\"}"))
                .expectStatus().isOk();

        // An image is sent as a file payload whose content is the URL from the media lookup, with
        // no replied message.
        assertThat(OUTSIDE.requests("/thinkagent/" + DEFAULT_CHANNEL).get(0).json().path("payload")).isEqualTo(
                OutsideRecorder.parse("{\"type\":\"file\",\"content\":\"http://files/777.jpg\",\"repliedMessage\":null}"));
    }

    @Test
    void statusesGoToTheCampaignsApiWithItsKey() {
        // A payload with statuses and no messages is a delivery report.
        postJson("/webhook", """
                {"object":"whatsapp_business_account","entry":[{"changes":[{"value":{"messaging_product":"whatsapp",
                "statuses":[{"id":"wamid.9","status":"delivered"}]}}]}]}""").expectStatus().isOk();

        // await is used because this call may arrive after the webhook answers. The call carries
        // the configured key in X-api-key and the original status payload.
        OutsideRecorder.Request notified = OUTSIDE.await("/campaigns", 1).get(0);
        assertThat(notified.headers().get("X-api-key")).containsExactly("local-campaigns-key");
        assertThat(notified.json().at("/entry/0/changes/0/value/statuses/0/status").asText()).isEqualTo("delivered");
        assertThat(OUTSIDE.requests("/botpress/whatsapp")).isEmpty();
    }

    @Test
    void aFlowReplyAsksTheCreditServiceForALink() {
        // The flow's response_json is itself a JSON string, so its quotes are escaped twice. Its
        // flow_token is sent to the credit path as flowToken.
        postJson("/webhook", metaMessage(USER, """
                "id":"wamid.f","type":"interactive","interactive":{"type":"nfm_reply",
                "nfm_reply":{"response_json":"{\\"flow_token\\":\\"FT-1\\"}"}}""")).expectStatus().isOk();

        assertThat(OUTSIDE.await("/credit", 1).get(0).json().path("flowToken").asText()).isEqualTo("FT-1");
    }

    @Test
    void hookForwardsAnyBodyToBotpressAndTestAnswersEmpty() {
        postJson("/webhook/hook", "{\"ping\":1}").expectStatus().isOk();
        // /webhook/hook forwards the body byte for byte, without reading it as a Meta payload.
        assertThat(OUTSIDE.requests("/botpress/whatsapp").get(0).body()).isEqualTo("{\"ping\":1}");

        // /webhook/test accepts any body and answers 200 with nothing.
        postJson("/webhook/test", "{\"ping\":1}").expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    void anAdvisorRequestFromTheStatusApiGoesToLhiaFlowOnTheVentasChannel() {
        postJson("/webhook/sendMessageToAsesorFromApiStatus",
                "{\"conversationChatId\":\"" + USER + "\",\"channel\":\"whatsapp\",\"type\":\"image\",\"nick\":\"Eva\"}")
                .expectStatus().isOk();

        // Even though the request names the whatsapp channel, the lhiaflow call uses the VENTAS
        // callback.
        assertThat(OUTSIDE.requests("/lhiaflow").get(0).json().path("callbackId").asText()).isEqualTo(VENTAS);
        HistoryConversationItem item = stored(HistoryConversationItem.class, 1).get(0);
        // The file is logged as a text naming its type, with the ASESOR mode, and the user is sent
        // the fixed advisor-request notice.
        assertThat(item.getMessage()).isEqualTo("Archivo de tipo [image]");
        assertThat(item.getMessageTypeMode()).isEqualTo("ASESOR");
        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText())
                .isEqualTo(StatusUtil.MSG_SOLICITUD_ASESOR);
    }
}
