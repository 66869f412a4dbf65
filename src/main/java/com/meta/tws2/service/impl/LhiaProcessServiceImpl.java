/*
 * Answers an incoming chat message by relaying it to the LHIA API and sending the reply back
 * through WhatsApp. `sendMessageLhiaSwitch` builds the request from the extracted data and then
 * picks a route: a button press carrying an activity goes to the events endpoint, and anything
 * else goes to the question endpoint. Each route takes an access token, calls LHIA, sends text and
 * button messages, and finally signs out with the refresh token. The question route also stores
 * the user question and the LHIA answer as history items before replying. Errors on either route
 * are logged and rethrown wrapped in RuntimeException.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.client.lhia.service.ApiLhiaService;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ExtractData;
import com.meta.tws2.data.RequestQuestionLhia;
import com.meta.tws2.data.ResponseLhia;
import com.meta.tws2.data.ResponseLhiaEvent;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.service.ButtonBuilderMetaService;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.LhiaProcessService;
import com.meta.tws2.utils.EventLhiaEnum;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class LhiaProcessServiceImpl implements LhiaProcessService {

  private static final Logger log = LoggerFactory.getLogger(LhiaProcessServiceImpl.class);

  private final ApiLhiaService apiLhiaService;
  private final ApiWhatsAppService whatsAppService;
  private final ButtonBuilderMetaService builderMetaService;
  private final HistoryConversationItemService historyConversationService;
  private final Environment env;

  /**
   * The role description and user come from the lhia.api.role and lhia.api.user properties. The
   * button title decides the route. If it equals the ME_INTERESA title, the button id becomes the
   * question and activity stays null, so the question route handles it. Otherwise the typed
   * message is the question and any button id becomes the activity. For plain text with no button
   * id, activity is null as well.
   */
  private RequestQuestionLhia buildRequestQuestionLhia(ExtractData data) {
    String descripcion = env.getProperty("lhia.api.role");
    String usuario = env.getProperty("lhia.api.user");

    RequestQuestionLhia requestToLhia = new RequestQuestionLhia();

    // Treating a missing title as empty lets the equality checks below run without a null check.
    String btnTitle = data.getButtonTitle() == null ? "" : data.getButtonTitle();

    String buttonId = EventLhiaEnum.ME_INTERESA.getTitle().equals(btnTitle) ? null : data.getButtonId();

    String messageToLhia = btnTitle.equals(EventLhiaEnum.ME_INTERESA.getTitle()) ? data.getButtonId() : data.getMessage();

    requestToLhia.setQuestion(messageToLhia);
    requestToLhia.setDescripcion(descripcion);
    requestToLhia.setUsuario(usuario);
    requestToLhia.setIdPlatform(data.getIdConversation());
    requestToLhia.setPlatform(data.getCanal());
    requestToLhia.setActivity(buttonId);
    return requestToLhia;
  }

  @Override
  public Mono<Void> sendMessageLhiaSwitch(ExtractData data) {
    RequestQuestionLhia requestToLhia = buildRequestQuestionLhia(data);
    log.info("request lhia event {}", requestToLhia);
    // A null activity means the question route, whose history saving and product handling the
    // events route lacks.
    if (requestToLhia.getActivity() == null)
      return sendMessageToLHIA(requestToLhia, data).then();
    else
      return sendMessageToLHIAEvents(requestToLhia).then();
  }


  /**
   * On a successful response with a payload, the message is sent with the brand name replaced.
   * When the payload has events and a button list can be built, that list follows as a second
   * message. Otherwise the payload message is forwarded unchanged. Sign-out only runs after the
   * sends finish, and the LHIA response is then returned.
   */
  private Mono<ResponseLhiaEvent> sendMessageToLHIAEvents(RequestQuestionLhia requestToLhia) {
    log.info("LOADING EVENT TO LHIA WITH INFO: {}", requestToLhia);
    return apiLhiaService.getToken()
            .flatMap(tokenModel ->
                    apiLhiaService.sendEventToLhia(requestToLhia, tokenModel.getAccessToken())
                            .flatMap(
                                    responseLhia -> {
                                        if (responseLhia.getSuccess() && responseLhia.getPayload() != null) {
                                            String lhiaEventMessage = responseLhia.getPayload().getMessage();
                                            if (lhiaEventMessage != null) {
                                                // Only the events text gets the configured name; the
                                                // button list below is built from the raw event
                                                // titles.
                                                lhiaEventMessage = lhiaEventMessage.replace("Northwind", env.getProperty("lhia.replace.name"));
                                            }
                                            TextMessageRequest templateInitMessage = new TextMessageRequest();
                                            templateInitMessage.setPhoneNumber(requestToLhia.getIdPlatform());
                                            templateInitMessage.setMessage(lhiaEventMessage);

                                            if (responseLhia.getPayload().getHasEvent()) {
                                                List<String> events = responseLhia.getPayload().getEvents();
                                                String eventTitle = responseLhia.getPayload().getTitleEvent();
                                                Map<String, Object> jsonMap = builderMetaService.generateListButtonFromEvent(events, requestToLhia.getIdPlatform(), eventTitle);
                                                if (jsonMap != null) {
                                                  // The button list is sent only after the text
                                                  // message emits a value, so it arrives second; if
                                                  // sendTextMessage completes without a value, the
                                                  // flatMap skips the buttons.
                                                  return whatsAppService
                                                    .sendTextMessage(templateInitMessage)
                                                          .flatMap(ignore->whatsAppService.sendTextMessageWithButton(jsonMap))
                                                          .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));
                                                }
                                            }

                                            // Reached when there are no events or the builder
                                            // returned null: the reply is the text alone.
                                            return whatsAppService
                                                    .sendTextMessage(templateInitMessage)
                                                    .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));


                                        }
                                        // Unsuccessful responses still forward the payload message
                                        // to the user, without name replacement. An error on this
                                        // path is wrapped once here and again by the outer
                                        // handler, so the caller sees a RuntimeException nested
                                        // inside another.
                                        String lhiaEventMessage = responseLhia.getPayload().getMessage();
                                        return whatsAppService
                                                .sendTextMessage(new TextMessageRequest(requestToLhia.getIdPlatform(), lhiaEventMessage))
                                                .flatMap(ignore -> Mono.empty())
                                                .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia))
                                                .onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
                                    }
                            )


            )
            .onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
  }


  /**
   * History is saved before anything is sent, so a failed save stops the reply. A non-empty
   * product list leads to product messages; otherwise the text reply and an optional button
   * message are sent. Sign-out follows in either case.
   */
  private Mono<ResponseLhia> sendMessageToLHIA(RequestQuestionLhia requestToLhia, ExtractData data) {
    return apiLhiaService.getToken()
            .flatMap(tokenModel ->
                    apiLhiaService.sendMesssageToLhia(requestToLhia, tokenModel.getAccessToken())
                            .flatMap(response -> saveHistoryConversations(requestToLhia, response, data))
                            .flatMap(
                                    responseLhia -> {
                                      if (responseLhia.getListProductVectorial() != null && !responseLhia.getListProductVectorial().isEmpty()) {
                                        TextMessageRequest templateInitMessage = new TextMessageRequest();
                                        templateInitMessage.setPhoneNumber(data.getIdConversation());
                                        templateInitMessage.setMessage("Disponemos de:");

                                        // Mono.when subscribes to every product send at once and
                                        // completes when all finish, failing if any fails, so the
                                        // order in which product messages arrive is not fixed.
                                        return Mono.when(responseLhia.getListProductVectorial().stream().map(productVectorial -> {
                                                  Map<String, Object> jsonEventProduct = builderMetaService.generateButtonFromEventProduct(productVectorial, responseLhia.getResponse(), data.getIdConversation());
                                                  Map<String, Object> jsonListProducts = builderMetaService.generateButtonFromProductWithCaptionAndButton(productVectorial, data.getIdConversation());

                                                  // The count picks the format: with 3 products each
                                                  // gets its own captioned card, with exactly 1 the
                                                  // event-product button built from the response text
                                                  // is used, and a null map for the chosen format
                                                  // sends nothing for that product.
                                                  if (jsonListProducts != null && responseLhia.getListProductVectorial().size() > 1)
                                                    return whatsAppService.sendTextMessageWithButton(jsonListProducts);

                                                  else if (jsonEventProduct != null && responseLhia.getListProductVectorial().size() == 1)
                                                    return whatsAppService.sendTextMessageWithButton(jsonEventProduct);

                                                  return Mono.empty();
                                                }
                                        ).collect(Collectors.toList())
                                        )
                                                .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));
                                      }
                                      // The button map is built from the response before the name
                                      // replacement below, so buttons keep the original wording.
                                      Map<String, Object> jsonMap = builderMetaService.generateButtonFromEvent(responseLhia.getResponse(), data.getIdConversation());
                                      log.warn("json map: {}", jsonMap);

                                      // A null response skips the replacement; the text message is
                                      // then built with a null body.
                                      if (responseLhia.getResponse() != null)
                                        responseLhia.setResponse(responseLhia.getResponse().replace("Northwind", env.getProperty("lhia.replace.name")));
                                      return whatsAppService
                                              .sendTextMessage(new TextMessageRequest(data.getIdConversation(), responseLhia.getResponse()))

                                              .flatMap(ignore -> {
                                                System.err.println("\n\n" + jsonMap + "\n\n");
                                                // As on the events route, the buttons depend on the
                                                // text send emitting a value first.
                                                if (jsonMap != null) {
                                                  return whatsAppService.sendTextMessageWithButton(jsonMap);
                                                }
                                                return Mono.empty();
                                              })
                                              .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia))
                                              .onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
                                    }
                            )
            )
            .onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
  }

  /**
   * The LHIA answer item is saved before the user question item, both with mode "LHIA" and the
   * sender nick, and the original response is passed on unchanged for the reply step.
   */
  private Mono<ResponseLhia> saveHistoryConversations(final RequestQuestionLhia requestToLhia, final ResponseLhia response, final ExtractData data) {
    String messageResponseLhia = getMessageResponseLhia(response);

    HistoryConversationItem userHistoryConversationItem =
            new HistoryConversationItem(
                    requestToLhia.getIdPlatform(),
                    requestToLhia.getPlatform(),
                    requestToLhia.getQuestion(),
                    "USER",
                    "LHIA",
                    data.getNick()
            );

    HistoryConversationItem lhiaHistoryConversationItem =
            new HistoryConversationItem(
                    requestToLhia.getIdPlatform(),
                    requestToLhia.getPlatform(),
                    messageResponseLhia,
                    "LHIA",
                    "LHIA",
                    data.getNick()
            );

    return historyConversationService
            .save(lhiaHistoryConversationItem)
            .then(historyConversationService.save(userHistoryConversationItem))
            .thenReturn(response);
  }

  /**
   * Picks the text recorded in history for the LHIA answer. "ADD_PRODUCT" in any case becomes a
   * fixed label. A non-empty product list becomes a header plus title and price lines, so two
   * products A at 10 and B at 20 give "Disponemos de:\nA\nPrecio: 10\nB\nPrecio: 20\n". Otherwise
   * the raw response is used, which may be null.
   */
  private String getMessageResponseLhia(final ResponseLhia response) {
    if ("ADD_PRODUCT".equalsIgnoreCase(response.getResponse())) {
      return "Producto Encontrado";
    }

    return Optional.ofNullable(response.getListProductVectorial())
            .filter(list -> !list.isEmpty())
            .map(list -> "Disponemos de:\n" +
                    list.stream()
                      .map(p -> p.getTitulo() + "\nPrecio: " + p.getPrecio() + "\n")
                      .collect(Collectors.joining())
            )
            .orElse(response.getResponse());
  }


  /**
   * Generic so the same handler can end either route's Mono type; the cause is kept inside the
   * wrapping exception.
   */
  private <T> Mono<T> handleError(Throwable e, String errorMessage) {
    log.error(errorMessage, e);
    return Mono.error(new RuntimeException(errorMessage, e));
  }

  public LhiaProcessServiceImpl(final ApiLhiaService apiLhiaService, final ApiWhatsAppService whatsAppService, final ButtonBuilderMetaService builderMetaService, final HistoryConversationItemService historyConversationService, final Environment env) {
    this.apiLhiaService = apiLhiaService;
    this.whatsAppService = whatsAppService;
    this.builderMetaService = builderMetaService;
    this.historyConversationService = historyConversationService;
    this.env = env;
  }
}
