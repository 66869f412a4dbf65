/*
 * Exercises the conversation-history endpoints end to end: paged listings of conversations and of
 * one conversation's items, sent as URL-encoded forms, the JSON migration endpoint, the per-day
 * message count and the role report. It also calls the campaign service's per-day count directly.
 * Each test writes its fixtures straight into Mongo with blocking saves, so the data is in place
 * before the request runs. It then checks the JSON answer by JSONPath.
 */
package com.meta.tws2;

import static org.assertj.core.api.Assertions.assertThat;

import com.meta.tws2.DTO.DailyCountDTO;
import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.HistoryConversation;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.service.CampaignService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * The history listings and reports, read as form posts, and the campaign report.
 */
class HistoryTest extends AppTestBase {

    /**
     * Injected because the per-day campaign count is checked through the service itself rather
     * than over HTTP.
     */
    @Autowired
    private CampaignService campaignService;

    /**
     * Fields are name/value pairs in order and must be at least one pair with an even count, or
     * the index reads past the array. The path gets the "/history-conversation" prefix, and a
     * non-200 status fails the test here, before any JSONPath check runs.
     */
    private WebTestClient.BodyContentSpec postForm(String uri, String... fields) {
        // fromFormData needs a first pair to create the inserter, so the loop below starts at
        // index 2.
        BodyInserters.FormInserter<String> form = BodyInserters.fromFormData(fields[0], fields[1]);
        for (int i = 2; i < fields.length; i += 2) {
            form.with(fields[i], fields[i + 1]);
        }
        return client.post().uri("/history-conversation" + uri).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(form).exchange().expectStatus().isOk().expectBody();
    }

    /**
     * Each id gets nick "Nick" plus its index, and an updatedAt one hour after the one before,
     * starting at 10:00. Later arguments are therefore newer: the third one gets 12:00, and the
     * sort tests rely on this.
     */
    private void storeConversations(String... idPlatforms) {
        for (int i = 0; i < idPlatforms.length; i++) {
            HistoryConversation conversation = new HistoryConversation(idPlatforms[i], "Nick" + i, "whatsapp");
            conversation.setUpdatedAt(LocalDateTime.of(2026, 12, 1, 10, 0).plusHours(i));
            // Blocking makes the save finish before the next one starts and before any request is
            // posted.
            mongo.save(conversation).block();
        }
    }

    /**
     * createdAt must be an ISO local date-time such as 2026-12-10T09:00:00; platform, message,
     * mode and nick are fixed.
     */
    private void storeItem(String idPlatform, String rol, String createdAt) {
        mongo.save(new HistoryConversationItem(idPlatform, "whatsapp", "msg", rol, "NORMAL", "Ana",
                LocalDateTime.parse(createdAt))).block();
    }

    @Test
    void conversationsArePagedNewestFirst() {
        storeConversations("593990000001", "593990000002", "593990000003");

        // With three conversations, descending order puts the third (12:00) first, so page 0 of
        // size 2 holds ids 3 and 2. Three elements at two per page gives two pages, and page 0 is
        // not the last.
        postForm("/conversation", "page", "0", "size", "2", "sortDirection", "desc")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("593990000003", "593990000002"))
                .jsonPath("$.totalElements").isEqualTo(3)
                .jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);
    }

    @Test
    void theLastPageAndAnEmptyStoreAreMarkedLast() {
        // With nothing stored there are zero pages, yet page 0 still reports last as true.
        postForm("/conversation", "page", "0", "size", "2")
                .jsonPath("$.content.length()").isEqualTo(0)
                .jsonPath("$.totalPages").isEqualTo(0)
                .jsonPath("$.last").isEqualTo(true);

        storeConversations("593990000001", "593990000002", "593990000003");
        // Ascending, page 1 of size 2 starts at index 2, which holds only the newest, third id,
        // and it is the last page.
        postForm("/conversation", "page", "1", "size", "2", "sortDirection", "asc")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("593990000003"))
                .jsonPath("$.last").isEqualTo(true);
    }

    @Test
    void aFilterIsARegexOverIdPlatformAndItsMatchesArePaged() {
        storeConversations("593990000001", "593990000002", "web-1");

        // The regex "^5939" matches both numeric ids but not "web-1", so two matches give two
        // pages of size 1. With no sortDirection posted, the expected first match is the newer of
        // the two.
        postForm("/conversation", "filterValue", "^5939", "size", "1")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("593990000002"))
                .jsonPath("$.totalElements").isEqualTo(2)
                .jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);
        // The literal "undefined" counts as no filter, so all three conversations, "web-1"
        // included, are counted.
        postForm("/conversation", "filterValue", "undefined").jsonPath("$.totalElements").isEqualTo(3);
    }

    @Test
    void itemsOfOneConversationArePagedByCreationTime() {
        storeItem("593990000001", "USER", "2026-12-10T09:00:00");
        storeItem("593990000001", "BOT", "2026-12-10T09:01:00");
        storeItem("593990000001", "USER", "2026-12-10T09:02:00");
        // Belongs to another conversation, so it must not be counted: the total for 593990000001
        // stays 3.
        storeItem("593990000002", "USER", "2026-12-10T09:03:00");

        // Ascending by createdAt, the first page of size 2 is the 09:00 USER item and the 09:01
        // BOT item; three items give two pages.
        postForm("/conversation-item", "idPlatform", "593990000001", "page", "0", "size", "2", "sortDirection", "asc")
                .jsonPath("$.content[*].rol").isEqualTo(List.of("USER", "BOT"))
                .jsonPath("$.totalElements").isEqualTo(3)
                .jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);
    }

    @Test
    void migrationImportsTheConversationAndItsItems() {
        // Item createdAt uses the day-month-year pattern with seconds, read as 2026-12-10
        // 09:15:30, as checked below. The conversation is found afterwards by its idPlatform as
        // the document id.
        postJson("/history-conversation/migrate-conversation", """
                {"conversation":{"idPlatform":"593990000009","nick":"Migrado","platform":"whatsapp"},
                "items":[{"idPlatform":"593990000009","platform":"whatsapp","message":"hola","rol":"USER",
                "messageTypeMode":"NORMAL","nick":"Migrado","createdAt":"10-12-2026 09:15:30"}]}""")
                .expectStatus().isOk();

        assertThat(mongo.findById("593990000009", HistoryConversation.class).block().getNick()).isEqualTo("Migrado");
        HistoryConversationItem item = stored(HistoryConversationItem.class, 1).get(0);
        assertThat(item.getCreatedAt()).isEqualTo(LocalDateTime.of(2026, 12, 10, 9, 15, 30));
        assertThat(item.getMessage()).isEqualTo("hola");
    }

    @Test
    void aMigrationWithABadDateStoresNothing() {
        // A date in another pattern makes the request fail with 5xx. No conversation may be left
        // stored, so the failure must come before anything is written.
        postJson("/history-conversation/migrate-conversation", """
                {"conversation":{"idPlatform":"593990000009","nick":"Migrado","platform":"whatsapp"},
                "items":[{"idPlatform":"593990000009","message":"hola","createdAt":"2026-12-10 09:15"}]}""")
                .expectStatus().is5xxServerError();

        assertThat(mongo.findAll(HistoryConversation.class).collectList().block()).isEmpty();
    }

    @Test
    void aMigrationWhoseItemsCannotBeStoredFails() {
        // A unique index on message makes the second "hola" item fail on insert; only the 5xx
        // status is checked, not what stays stored.
        mongo.indexOps(HistoryConversationItem.class).ensureIndex(new Index("message", Sort.Direction.ASC).unique())
                .block();

        postJson("/history-conversation/migrate-conversation", """
                {"conversation":{"idPlatform":"593990000009","nick":"Migrado","platform":"whatsapp"},"items":[
                {"idPlatform":"593990000009","message":"hola","createdAt":"10-12-2026 09:15:30"},
                {"idPlatform":"593990000009","message":"hola","createdAt":"10-12-2026 09:16:30"}]}""")
                .expectStatus().is5xxServerError();
    }

    @Test
    void messagesPerDayCountBothEndDaysWhole() {
        // Both end days count whole: 23:59:59 on the 9th and 00:00:00 on the 13th fall outside 10
        // to 12.
        storeItem("593990000001", "USER", "2026-12-09T23:59:59");
        storeItem("593990000001", "USER", "2026-12-10T00:00:00");
        storeItem("593990000001", "BOT", "2026-12-10T12:00:00");
        storeItem("593990000002", "USER", "2026-12-12T23:59:59");
        storeItem("593990000002", "USER", "2026-12-13T00:00:00");

        // The 10th has two items (00:00 and 12:00) and the 12th one. The 11th has none and is left
        // out, not listed as zero.
        postForm("/messages-for-day", "startDate", "2026-12-10", "endDate", "2026-12-12")
                .jsonPath("$[*].date").isEqualTo(List.of("2026-12-10", "2026-12-12"))
                .jsonPath("$[*].total").isEqualTo(List.of(2, 1));
    }

    @Test
    void theReportCountsSessionsAndMessagesByRole() {
        storeItem("593990000001", "USER", "2026-12-10T09:00:00");
        storeItem("593990000001", "USER", "2026-12-11T09:00:00");
        storeItem("593990000002", "USER", "2026-12-10T10:00:00");
        storeItem("593990000001", "BOT", "2026-12-10T09:00:01");
        storeItem("593990000002", "LHIA", "2026-12-10T10:00:01");
        storeItem("593990000002", "ASESOR", "2026-12-10T10:05:00");
        // Falls on the 20th, outside the range, so it adds to no count.
        storeItem("593990000003", "USER", "2026-12-20T10:00:00");

        // Three USER messages fall in range: ...1 on the 10th and on the 11th, and ...2 on the
        // 10th. Both BOT and LHIA count as bot messages, giving 2, and ASESOR gives the single
        // advisor message.
        postForm("/report-information", "startDate", "2026-12-10", "endDate", "2026-12-11")
                .jsonPath("$.userSession").isEqualTo(3)
                .jsonPath("$.messagesUser").isEqualTo(3)
                .jsonPath("$.messagesBot").isEqualTo(2)
                .jsonPath("$.messagesAssessor").isEqualTo(1);
    }

    @Test
    void campaignsPerDayFillMissingDaysWithZero() {
        for (String createdAt : List.of("2026-12-10T08:00:00", "2026-12-10T20:00:00", "2026-12-12T09:00:00",
                "2026-12-13T00:00:00")) {
            CampaignModel campaign = new CampaignModel();
            campaign.setCreatedAt(LocalDateTime.parse(createdAt));
            mongo.save(campaign).block();
        }

        // Unlike the message count, every day from the 9th to the 12th appears, with 0 for days
        // without campaigns. The 10th has two campaigns, and the one at 00:00 on the 13th falls
        // outside.
        assertThat(campaignService.obtenerListaDeCompanasPorFecha(LocalDate.of(2026, 12, 9), LocalDate.of(2026, 12, 12))
                .block()).containsExactly(new DailyCountDTO("2026-12-09", 0), new DailyCountDTO("2026-12-10", 2),
                        new DailyCountDTO("2026-12-11", 0), new DailyCountDTO("2026-12-12", 1));
    }
}
