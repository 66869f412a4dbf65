/*
 * Drives the campaign-state integration endpoint and the /state endpoints for one fixed number. It
 * checks the StateConversation stored under that number and the calls captured by the outside
 * recorder. Together these show which state and callback channel each request sets and which
 * outside messages it sends. The state document's id is the phone number, so state() reads
 * whatever the endpoint wrote for USER.
 */
package com.meta.tws2;

import static org.assertj.core.api.Assertions.assertThat;

import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.StateConversation;
import com.meta.tws2.utils.StatusUtil;

import org.junit.jupiter.api.Test;

/**
 * The integration and state endpoints that set a conversation's state from outside.
 */
class StateTest extends AppTestBase {

    private static final String USER = "593992222222";

    private StateConversation state() {
        return mongo.findById(USER, StateConversation.class).block();
    }

    @Test
    void campaignStateSetsCampanaOnTheChannelAndStoresTheCampaign() {
        // The phone arrives with surrounding spaces and a leading plus, yet the state is found
        // under the bare number, so both are stripped. The canal becomes the callbackId.
        postJson("/webhook/tsa/sendMessage/api/integration/campaign-state",
                "{\"phone\":\" +" + USER + " \",\"canal\":\"" + VENTAS + "\",\"templateName\":\"Promo\",\"category\":\"UTILITY\"}")
                .expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_CAMPANA);
        assertThat(state().getCallbackId()).isEqualTo(VENTAS);
        // Exactly one campaign is expected, tied to the number, with the template and category
        // from the request and send set to true.
        CampaignModel campaign = stored(CampaignModel.class, 1).get(0);
        assertThat(campaign.getConversationId()).isEqualTo(USER);
        assertThat(campaign.getMessageTemplate()).isEqualTo("Promo");
        assertThat(campaign.getCategoria()).isEqualTo("UTILITY");
        assertThat(campaign.getSend()).isTrue();
    }

    @Test
    void messageAnswersHola() {
        client.get().uri("/state/message").exchange().expectBody(String.class).isEqualTo("hola");
    }

    @Test
    void closingAConversationSetsItBackToNormalKeepingItsCallback() {
        // Starts from the advisor state on VENTAS, so the close must change the state while
        // leaving that callback unchanged.
        mongo.save(new StateConversation(USER, StatusUtil.ST_THINKAGENT, VENTAS)).block();

        client.post().uri("/state/updateStateCloseConversation?conversationId=" + USER).exchange()
                .expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);
        assertThat(state().getCallbackId()).isEqualTo(VENTAS);
    }

    @Test
    void anAsesorEventSetsThinkAgentCallsTheAdvisorAndTellsTheUser() {
        // " ases or ", with spaces around it and inside it, still counts as the advisor event.
        // With no callbackId in the body, DEFAULT_CHANNEL is used.
        postJson("/state/updateStateConversation",
                "{\"conversationId\":\"" + USER + "\",\"event\":\" ases or \",\"nick\":\"Ivo\"}").expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_THINKAGENT);
        assertThat(state().getCallbackId()).isEqualTo(DEFAULT_CHANNEL);
        OutsideRecorder.Request advisor = OUTSIDE.requests("/thinkagent/" + DEFAULT_CHANNEL).get(0);
        assertThat(advisor.json().path("nick").asText()).isEqualTo("Ivo");
        // The advisor receives the nick from the request and a fixed help text; the user is sent a
        // WhatsApp text with the opening line checked below.
        assertThat(advisor.json().at("/payload/content").asText()).isEqualTo("Hola, necesito ayuda de un asesor.");
        assertThat(OUTSIDE.requests(WHATSAPP).get(0).json().at("/text/body").asText()).startsWith("Gracias por usar Lhia.");
    }

    @Test
    void botLhiaAndCampanaEventsOnlySetTheState() {
        // An explicit callbackId replaces the channel along with the state.
        postJson("/state/updateStateConversation",
                "{\"conversationId\":\"" + USER + "\",\"event\":\"lhia\",\"callbackId\":\"" + COBRANZAS + "\"}")
                .expectStatus().isOk();
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_LHIA);
        assertThat(state().getCallbackId()).isEqualTo(COBRANZAS);

        // "bot" maps to the normal state.
        postJson("/state/updateStateConversation", "{\"conversationId\":\"" + USER + "\",\"event\":\"bot\"}")
                .expectStatus().isOk();
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_NORMAL);

        // "Campana" with a capital letter still matches the campaign event.
        postJson("/state/updateStateConversation", "{\"conversationId\":\"" + USER + "\",\"event\":\"Campana\"}")
                .expectStatus().isOk();
        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_CAMPANA);
        // None of these three events calls the advisor or sends a WhatsApp message.
        assertThat(OUTSIDE.requests("/thinkagent/" + DEFAULT_CHANNEL)).isEmpty();
        assertThat(OUTSIDE.requests(WHATSAPP)).isEmpty();
    }

    @Test
    void anUnknownEventIsAnAdvisorRequest() {
        // An event that matches no known word falls through to the advisor branch, making one
        // advisor call.
        postJson("/state/updateStateConversation", "{\"conversationId\":\"" + USER + "\",\"event\":\"otro\"}")
                .expectStatus().isOk();

        assertThat(state().getStateConversation()).isEqualTo(StatusUtil.ST_THINKAGENT);
        assertThat(OUTSIDE.requests("/thinkagent/" + DEFAULT_CHANNEL)).hasSize(1);
    }

    @Test
    void aMissingConversationOrEventIsABadRequest() {
        // A body lacking either conversationId or event is rejected with 400, and no state is
        // written.
        postJson("/state/updateStateConversation", "{\"event\":\"asesor\"}").expectStatus().isBadRequest();
        postJson("/state/updateStateConversation", "{\"conversationId\":\"" + USER + "\"}").expectStatus().isBadRequest();
        assertThat(state()).isNull();
    }
}
