/*
 * Exercises the app's WhatsApp sending paths end to end over HTTP: advisor messages through
 * /tsa/message and /api/asesor, the /api send endpoints, template listing and sending, stored
 * template images, incidents and conversation analytics. Each test seeds a StateConversation in
 * Mongo where the starting state matters, posts JSON through the shared client, then checks three
 * things: the requests the OUTSIDE recorder captured, the conversation state read back by phone
 * number, and the documents stored. Failures are simulated by calling OUTSIDE.reply with an error
 * status before the request. USER and TEMPLATES are the fixtures shared by the tests.
 */
package com.meta.tws2;

import static org.assertj.core.api.Assertions.assertThat;

import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Documents.ResponseModel;
import com.meta.tws2.Documents.StateConversation;
import com.meta.tws2.utils.StatusUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sending to WhatsApp: advisors' messages, the /api sending endpoints, templates and analytics.
 */
class WhatsappTest extends AppTestBase {

    /**
     * USER is both the WhatsApp "to" number and the id that state() looks up. The send-template
     * test expects "099 333 3333" to be normalised to this same value.
     */
    private static final String USER = "593993333333";
    /**
     * One approved MARKETING template with id "11", an IMAGE header and a one-parameter body.
     * Because this is the only template, a lookup of id 12 must give 404.
     */
    private static final String TEMPLATES = """
            {"data":[{"name":"promo","language":"es","status":"APPROVED","category":"MARKETING","id":"11",
            "components":[{"type":"HEADER","format":"IMAGE"},{"type":"BODY","text":"Hola {{1}}"}]}]}""";

    /**
     * Reads the conversation state keyed by phone number. block() gives null when no state was
     * stored, and the refused-template test relies on that.
     */
    private StateConversation state() {
        return mongo.findById(USER, StateConversation.class).block();
    }

    /**
     * Builds the event an advisor platform posts. type and content are concatenated straight into
     * the JSON, so callers pass text without quotes or backslashes.
     */
    private String tsaMessage(String type, String content) {
        return "{\"type\":\"message\",\"id\":\"" + USER + "\",\"channel\":\"whatsapp\",\"nick\":\"Juan\","
                + "\"payload\":{\"type\":\"" + type + "\",\"content\":\"" + content + "\"}}";
    }

    @Test
    void anAdvisorsTextReachesTheUserAndIsStoredWithItsWhatsAppId() {
        // Starting in campaign state lets the test show that an advisor's text moves the
        // conversation to ST_THINKAGENT.
        mongo.save(new StateConversation(USER, StatusUtil.ST_CAMPANA, VENTAS)).block();

        // The body that /tsa/message answers is the WhatsApp message id, which must match the id
        // stored on the history item.
        String messageId = postJson("/tsa/message", tsaMessage("text", "Hola, soy Juan")).expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody();

        OutsideRecorder.Request sent = OUTSIDE.requests(WHATSAPP).get(0);
        assertThat(sent.json().at("/text/body").asText()).isEqualTo("Hola, soy Juan");
        assertThat(sent.json().path("to").asText()).isEqualTo(USER);
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_THINKAGENT);
        HistoryConversationItem item = stored(HistoryConversationItem.class, 1).get(0);
        assertThat(item.getMessageMetaId()).isEqualTo(messageId).startsWith("wamid.");
        assertThat(item.getRol()).isEqualTo(StatusUtil.ST_ASESOR);
    }

    @Test
    void anAdvisorsFilesGoOutWithTheirType() {
        mongo.save(new StateConversation(USER, StatusUtil.ST_THINKAGENT, VENTAS)).block();
        // The recorder keeps requests in order, so containsExactly checks both each type and the
        // sending order. Index 3 is therefore the audio message, whose link sits under
        // /audio/link.
        for (String type : List.of("image", "video", "document", "audio")) {
            postJson("/tsa/message", tsaMessage(type, "http://files/a")).expectStatus().isOk();
        }

        assertThat(OUTSIDE.requests(WHATSAPP)).extracting(request -> request.json().path("type").asText())
                .containsExactly("image", "video", "document", "audio");
        assertThat(OUTSIDE.requests(WHATSAPP).get(3).json().at("/audio/link").asText()).isEqualTo("http://files/a");
    }

    @Test
    void theRatingPhraseReturnsToNormalAndADeletedMessageSendsNothing() {
        mongo.save(new StateConversation(USER, StatusUtil.ST_THINKAGENT, VENTAS)).block();

        // The rating phrase is still sent (one WhatsApp request), but it returns the state to
        // ST_NORMAL instead of keeping the advisor state.
        String messageId = postJson("/tsa/message", tsaMessage("text", "Por favor califica esta conversación"))
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        assertThat(OUTSIDE.requests(WHATSAPP)).hasSize(1);
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
        assertThat(stored(HistoryConversationItem.class, 1).get(0).getMessageMetaId()).isEqualTo(messageId)
                .startsWith("wamid.");

        // A deletion notice sends nothing, so the request count stays at one.
        postJson("/tsa/message", tsaMessage("text", "Este mensaje se ha eliminado")).expectStatus().isOk();
        assertThat(OUTSIDE.requests(WHATSAPP)).hasSize(1);
    }

    @Test
    void anAdvisorsWhatsAppMessageIsSentAndSetsAsesor() {
        // No state is seeded, so the ASESOR state read afterwards can only come from this call.
        postJson("/api/asesor", "{\"conversationId\":\"" + USER + "\",\"channel\":\"WHATSAPP\",\"type\":\"text\","
                + "\"payload\":{\"text\":\"Te escribe tu asesor\"}}").expectStatus().isOk();

        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText()).isEqualTo("Te escribe tu asesor");
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_ASESOR);
        HistoryConversationItem item = stored(HistoryConversationItem.class, 1).get(0);
        assertThat(item.getRol()).isEqualTo("ASESOR");
        assertThat(item.getPlatform()).isEqualTo("whatsapp");
    }

    @Test
    void anAdvisorsWebMessageGoesToTheBotpressWebWebhook() {
        // On the WEB channel the message goes to the /botpress/web webhook with conversationId and
        // roomId, and url is null for text. WhatsApp is not called, and the history records
        // platform "web".
        postJson("/api/asesor", "{\"conversationId\":\"web-7\",\"roomId\":\"room-1\",\"channel\":\"WEB\",\"type\":\"text\","
                + "\"payload\":{\"text\":\"Hola web\"}}").expectStatus().isOk();

        assertThat(OUTSIDE.requests("/botpress/web").get(0).json()).isEqualTo(OutsideRecorder.parse(
                "{\"conversationId\":\"web-7\",\"roomId\":\"room-1\",\"type\":\"text\",\"payload\":{\"text\":\"Hola web\",\"url\":null}}"));
        assertThat(OUTSIDE.requests(WHATSAPP)).isEmpty();
        assertThat(stored(HistoryConversationItem.class, 1).get(0).getPlatform()).isEqualTo("web");

        // A document on the web channel is forwarded with type "file".
        postJson("/api/asesor", "{\"conversationId\":\"web-7\",\"roomId\":\"room-1\",\"channel\":\"WEB\",\"type\":\"document\","
                + "\"payload\":{\"url\":\"http://files/a.pdf\"}}").expectStatus().isOk();
        assertThat(OUTSIDE.requests("/botpress/web").get(1).json().path("type").asText()).isEqualTo("file");
    }

    @Test
    void anAdvisorsMessageThatWhatsAppRefusesIsNeitherStoredNorSetsAsesor() {
        // WhatsApp answers 500, so both the text and the image below fail with 5xx. The test then
        // checks that neither send changed the state or stored history.
        OUTSIDE.reply(WHATSAPP, 500, "{\"error\":{\"message\":\"Service unavailable\"}}");

        postJson("/api/asesor", "{\"conversationId\":\"" + USER + "\",\"channel\":\"WHATSAPP\",\"type\":\"text\","
                + "\"payload\":{\"text\":\"Te escribe tu asesor\"}}").expectStatus().is5xxServerError();
        postJson("/api/asesor", "{\"conversationId\":\"" + USER + "\",\"channel\":\"WHATSAPP\",\"type\":\"image\","
                + "\"payload\":{\"url\":\"http://files/a.jpg\"}}").expectStatus().is5xxServerError();

        assertThat(state().getStateConversation()).isNotEqualTo(StatusUtil.ST_ASESOR);
        // findAll is used here because the expected count is zero.
        assertThat(mongo.findAll(HistoryConversationItem.class).collectList().block()).isEmpty();
    }

    @Test
    void testAnswersSuccess() {
        // /api/test needs no setup and answers status "success".
        client.get().uri("/api/test").exchange().expectBody().jsonPath("$.status").isEqualTo("success");
    }

    @Test
    void sendTextStartsTheConversationKeepsTheRequestAndSendsTheText() {
        // Sending to an unknown number creates its state as ST_NORMAL on DEFAULT_CHANNEL and keeps
        // one ResponseModel of the request.
        postJson("/api/sendText", "{\"phoneNumber\":\"" + USER + "\",\"message\":\"Hola\"}").expectStatus().isOk()
                .expectBody(String.class).isEqualTo("Text message sent successfully!");

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
        assertThat(state().getCallbackId()).isEqualTo(DEFAULT_CHANNEL);
        assertThat(stored(ResponseModel.class, 1)).hasSize(1);
        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText()).isEqualTo("Hola");
    }

    @Test
    void sendMessageSkipsHiperEventsAndAClosedChatResetsToNormal() {
        mongo.save(new StateConversation(USER, StatusUtil.ST_THINKAGENT, VENTAS)).block();
        // The %s is filled per call with an event text from the "hiper" origin. A transfer notice
        // sends nothing and leaves ST_THINKAGENT, while a closed-chat notice is sent and resets
        // the state to ST_NORMAL.
        String hiper = "{\"phoneNumber\":\"" + USER + "\",\"channel\":\"whatsapp\",\"origin\":\"hiper\",\"message\":\"%s\"}";

        postJson("/api/send-message", hiper.formatted("El chat fue transferido a Pedro")).expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("success");
        assertThat(OUTSIDE.requests(WHATSAPP)).isEmpty();
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_THINKAGENT);

        postJson("/api/send-message", hiper.formatted("El chat fue cerrado por el asesor")).expectStatus().isOk();
        assertThat(OUTSIDE.requests(WHATSAPP)).hasSize(1);
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
    }

    @Test
    void sendImageVideoAndDocumentSendTheLinkAndCaption() {
        // The same body goes to all three endpoints. Each endpoint answers its own confirmation
        // text and nests link and caption under its own type key.
        String file = "{\"phoneNumber\":\"" + USER + "\",\"fileUrl\":\"http://files/f\",\"caption\":\"mira\"}";
        postJson("/api/sendImage", file).expectBody(String.class).isEqualTo("Image message sent successfully!");
        postJson("/api/sendVideo", file).expectBody(String.class).isEqualTo("Video message sent successfully!");
        postJson("/api/sendDocument", file).expectBody(String.class).isEqualTo("Document message sent successfully!");

        List<OutsideRecorder.Request> sent = OUTSIDE.requests(WHATSAPP);
        assertThat(sent.get(0).json().path("image"))
                .isEqualTo(OutsideRecorder.parse("{\"link\":\"http://files/f\",\"caption\":\"mira\"}"));
        assertThat(sent.get(1).json().at("/video/link").asText()).isEqualTo("http://files/f");
        assertThat(sent.get(2).json().at("/document/caption").asText()).isEqualTo("mira");
    }

    @Test
    void templatesAreListedAndOneCarriesItsStoredImage() {
        OUTSIDE.reply("/whatsapp/templates", 200, TEMPLATES);
        // Storing an image URL for template id 11 first lets /api/templates/11 return fileUrl next
        // to the components from WhatsApp.
        postJson("/api/imagen-url", "{\"idImagen\":\"11\",\"urlImagen\":\"http://files/promo.jpg\"}").expectStatus().isOk();

        client.get().uri("/api/templates").exchange().expectBody()
                .jsonPath("$[0].name").isEqualTo("promo")
                .jsonPath("$[0].components[0].format").isEqualTo("IMAGE");
        client.get().uri("/api/templates/11").exchange().expectBody()
                .jsonPath("$.fileUrl").isEqualTo("http://files/promo.jpg")
                .jsonPath("$.components[1].text").isEqualTo("Hola {{1}}");
        client.get().uri("/api/templates/12").exchange().expectStatus().isNotFound();
    }

    @Test
    void imagenUrlIsStoredAndReadBack() {
        postJson("/api/imagen-url", "{\"idImagen\":\"11\",\"urlImagen\":\"http://files/old.jpg\"}").expectStatus().isOk();
        // A second post for the same id replaces the first, so reading it back gives the new URL.
        postJson("/api/imagen-url", "{\"idImagen\":\"11\",\"urlImagen\":\"http://files/new.jpg\"}").expectStatus().isOk();

        client.get().uri("/api/imagen-url/11").exchange().expectBody(String.class).isEqualTo("http://files/new.jpg");
    }

    @Test
    void sendTemplateBuildsItsComponentsAndStartsACampaignOnTheChannel() {
        // The input exercises several conversions: the number "099 333 3333" must come out as
        // "593993333333"; the escaped newline and spaces in "Ana\n  María" must collapse to "Ana
        // María"; the header URL becomes an image header parameter; and canal "2" picks the VENTAS
        // callback.
        postJson("/api/send-template", """
                {"header":"http://files/promo.jpg","body":["Ana\\n  María"],"templateName":"promo","language":"es",
                "number":"099 333 3333","canal":"2","template":"Hola Ana María","categoria":"MARKETING"}""")
                .expectStatus().isOk();

        // The trailing backslashes in the text block join its lines, so the expected JSON is a
        // single line.
        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json()).isEqualTo(OutsideRecorder.parse("""
                {"messaging_product":"whatsapp","to":"593993333333","type":"template","template":{"name":"promo",\
                "components":[{"type":"header","parameters":[{"type":"image","image":{"link":"http://files/promo.jpg"}}]},\
                {"type":"body","parameters":[{"type":"text","text":"Ana María"}]}],"language":{"code":"es"}}}"""));
        // A template that WhatsApp accepts leaves the number in campaign state, marks the
        // CampaignModel as sent and stores the rendered template text as history.
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_CAMPANA);
        assertThat(state().getCallbackId()).isEqualTo(VENTAS);
        assertThat(stored(CampaignModel.class, 1).get(0).getSend()).isTrue();
        assertThat(stored(HistoryConversationItem.class, 1).get(0).getMessage()).isEqualTo("Hola Ana María");
    }

    @Test
    void channelCodesPickTheirCallback() {
        // The number carries a leading '+'. Canal "1" gives COBRANZAS, and an unknown code such as
        // "9" falls back to DEFAULT_CHANNEL.
        String request = "{\"templateName\":\"promo\",\"language\":\"es\",\"number\":\"+%s\",\"canal\":\"%s\"}";
        postJson("/api/send-template", request.formatted("593990000001", "1")).expectStatus().isOk();
        postJson("/api/send-template", request.formatted("593990000002", "9")).expectStatus().isOk();

        assertThat(mongo.findById("593990000001", StateConversation.class).block().getCallbackId()).isEqualTo(COBRANZAS);
        assertThat(mongo.findById("593990000002", StateConversation.class).block().getCallbackId())
                .isEqualTo(DEFAULT_CHANNEL);
    }

    @Test
    void aRefusedTemplateIsKeptUnsentAndListedAsAnIncidentUnderItsChannelTitle() {
        // WhatsApp refuses the template with 404. The campaign is still stored, but with send
        // false, and no state is created. The incident list then shows it under the title of
        // channel 1 with the template text.
        OUTSIDE.reply(WHATSAPP, 404, "{\"error\":{\"message\":\"Template name does not exist\"}}");

        postJson("/api/send-template", "{\"templateName\":\"nope\",\"language\":\"es\",\"number\":\"" + USER
                + "\",\"canal\":\"1\",\"template\":\"Paga hoy\",\"categoria\":\"UTILITY\"}").expectStatus().is5xxServerError();

        assertThat(stored(CampaignModel.class, 1).get(0).getSend()).isFalse();
        assertThat(state()).isNull();
        client.get().uri("/api/conversations-incidents").exchange().expectBody()
                .jsonPath("$.length()").isEqualTo(1)
                .jsonPath("$[0].canal").isEqualTo("COBRANZAS")
                .jsonPath("$[0].messageTemplate").isEqualTo("Paga hoy");
    }

    @Test
    void analyticsSumsEachCategoryWithItsCostAndRoundsTheTotal() {
        // Points in the same category are summed: MARKETING 4 + 6 = 10 conversations costing
        // 1.542, i.e. 0.1542 each, and UTILITY 10 costing 0.235. The total is 1.542 + 0.235 =
        // 1.777, which is rounded to 1.78.
        OUTSIDE.reply("/whatsapp/business/", 200, """
                {"conversation_analytics":{"data":[{"data_points":[
                {"start":1,"end":2,"conversation":4,"conversation_category":"MARKETING"},
                {"start":2,"end":3,"conversation":6,"conversation_category":"MARKETING"},
                {"start":2,"end":3,"conversation":10,"conversation_category":"UTILITY"}]}]}}""");

        // The dates are in milliseconds and the query uses seconds: 90500 ms becomes start(90),
        // with the fraction dropped, and 172800000 ms becomes end(172800).
        postJson("/api/analytics-conversation", "{\"fecha_inicio\":90500,\"fecha_fin\":172800000}").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.categorySummaries[?(@.category=='MARKETING')].totalConversations").isEqualTo(10)
                .jsonPath("$.categorySummaries[?(@.category=='MARKETING')].totalCost").isEqualTo(1.542)
                .jsonPath("$.categorySummaries[?(@.category=='UTILITY')].totalCost").isEqualTo(0.235)
                .jsonPath("$.totalCost").isEqualTo(1.78);

        assertThat(OUTSIDE.requests("/whatsapp/business/").get(0).query()).startsWith(
                "fields=conversation_analytics.start(90).end(172800).granularity(DAILY)");
    }
}
