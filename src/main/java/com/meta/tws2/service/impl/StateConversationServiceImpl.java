/*
 * Keeps a per-conversation state record (such as normal, campaign, advisor or LHIA) in a reactive
 * store through ConversationDAO, and routes incoming traffic by that state. Messages arriving from
 * the API channel or from WhatsApp webhook payloads first make sure a record exists, then specific
 * message texts switch the state and the resulting state is returned to the caller. Explicit
 * events can hand a conversation to the advisor service and send the user a WhatsApp notice. Most
 * state changes funnel into validateAndUpdateChat, a shared upsert. Every method returns a Mono,
 * so nothing is read or written until the caller subscribes.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.ResponseModel;
import com.meta.tws2.Documents.StateConversation;
import com.meta.tws2.Repository.Services.CampaignMessageDAO;
import com.meta.tws2.Repository.Services.ConversationDAO;
import com.meta.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.meta.tws2.client.tsa.TsaApiService;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.UserResponse;
import com.meta.tws2.data.tsa.RequestMessageModel;
import com.meta.tws2.service.StateConversationService;
import com.meta.tws2.service.UserResponseService;
import com.meta.tws2.service.WhatsappService;
import com.meta.tws2.utils.MessageTypeUtils;
import com.meta.tws2.utils.ResponseUtil;
import com.meta.tws2.utils.StatusUtil;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@Data
@AllArgsConstructor
public class StateConversationServiceImpl implements StateConversationService {
  private static final Logger log = LoggerFactory.getLogger(StateConversationServiceImpl.class);

  /**
   * All dependencies are final and supplied through the Lombok-generated all-arguments
   * constructor, which Spring uses for injection.
   */
  private final UserResponseService userResponseService;
  private final ApiLhiaFLowService apiLhiaFLowService;
  private final CampaignMessageDAO campaignMessageDAO;
  private final ApiWhatsAppService apiWhatsAppService;
  private final ConversationDAO conversationDAO;
  private final ResponseUtil responseUtil;
  /**
   * Read on each call for the "canal.callback.default" property; if the property is absent,
   * getProperty yields null and new records are stored with a null callback.
   */
  private final Environment env;
  private final TsaApiService thinkAgentApiService;
  private final WhatsappService whatsappService;

  @Override
  public Mono<String> getStatusCoonversation(String conversationId) {
    return conversationDAO.getStatusConversationByConversationId(conversationId);
  }

  @Override
  public Mono<String> getCallbackIdFromConversationId(String conversationId) {
    return conversationDAO.getCallbackByConversationId(conversationId);
  }

  /**
   * The phone number serves as the conversation id. The incoming request is stored as a
   * ResponseModel whose sender is the request origin, and only then is the conversation status
   * resolved.
   */
  @Override
  public Mono<String> validateAndUpdateChatFromApi(TextMessageRequest textMessageRequest) {
    String defaultCallback = env.getProperty("canal.callback.default");
    ResponseModel userMessage = new ResponseModel();
    userMessage.setBody(textMessageRequest);
    userMessage.setFrom(textMessageRequest.getOrigin());
    return conversationDAO
        .existsByConversationId(textMessageRequest.getPhoneNumber())
        .flatMap(
            exists -> {
              // A missing conversation is created with normal state and the default callback
              // before the message is saved, so the later status lookup finds a record.
              if (!exists) {
                return conversationDAO
                    .save(
                        new StateConversation(
                            textMessageRequest.getPhoneNumber(),
                            StatusUtil.ST_NORMAL,
                            defaultCallback))
                    .then(userResponseService.saveUserResponse(userMessage));
              } else {
                return userResponseService.saveUserResponse(userMessage);
              }
            })
        .then(
            Mono.defer(
                () -> {
                  // Runs inside Mono.defer, so this branch is built only after the save chain
                  // completes. Both origin and channel must be present for the channel switch;
                  // otherwise the stored status is returned.
                  if (textMessageRequest.getOrigin() != null
                      && textMessageRequest.getChannel() != null) {
                    // Lowercased so that "WhatsApp" or "WHATSAPP" both match the case label.
                    String channel = textMessageRequest.getChannel().toLowerCase();
                    switch (channel) {
                      case "whatsapp":
                        // Verifica si comienza con EL CHAT FUE CERRADO
                        if (textMessageRequest
                            .getMessage()
                            .toUpperCase()
                            .trim()
                            .startsWith("EL CHAT FUE CERRADO")) {
                          // For example, "  el chat fue cerrado por el asesor" becomes uppercase
                          // and trimmed and matches. The state is reset to normal with the default
                          // callback, and ST_NORMAL is returned without reading the store.
                          return validateAndUpdateChat(
                                  textMessageRequest.getPhoneNumber(),
                                  StatusUtil.ST_NORMAL,
                                  defaultCallback)
                              .then(Mono.just(StatusUtil.ST_NORMAL));
                        }
                        return conversationDAO.getStatusConversationByConversationId(
                            textMessageRequest.getPhoneNumber());
                      // Any channel other than WhatsApp reports ST_NORMAL without consulting the
                      // stored state.
                      default:
                        return Mono.just(StatusUtil.ST_NORMAL);
                    }
                  }
                  return conversationDAO.getStatusConversationByConversationId(
                      textMessageRequest.getPhoneNumber());
                }));
  }

  @Override
  public Mono<Void> validateAndUpdateChatFromMetaTemplate(
      String conversationId, String canalCallback, String campaignMessage, String categoria) {
    log.info(
        "Validando y actualizando conversación: {}, estado: {}, callback: {}",
        conversationId,
        StatusUtil.ST_CAMPANA,
        canalCallback);
    // Puts the conversation into campaign state with the given callback, then records the template
    // message as a sent campaign entry.
    return validateAndUpdateChat(conversationId, StatusUtil.ST_CAMPANA, canalCallback)
        .then(
            Mono.fromRunnable(
                () -> {
                  CampaignModel camp = new CampaignModel();
                  camp.setConversationId(conversationId);
                  camp.setMessageTemplate(campaignMessage);
                  camp.setCategoria(categoria);
                  camp.setCanal(canalCallback);
                  camp.setSend(true);
                  // The save is subscribed separately inside the runnable. The returned Mono
                  // therefore completes without waiting for it, and an error from this save does
                  // not reach the caller.
                  campaignMessageDAO.save(camp).subscribe();
                }));
  }

  @Override
  public Mono<String> validateAndUpdateChatFromUserResponse(UserResponse userResponse) {
    String defaultCallback = env.getProperty("canal.callback.default");
    // Reads the contacts of the first change in the first entry, so the payload must carry at
    // least one entry and one change. A missing contacts list labels the sender
    // "callbackSentMessage"; otherwise the sender is "user".
    List<UserResponse.Contact> from =
        userResponse.getEntry().get(0).getChanges().get(0).getValue().getContacts();
    ResponseModel response = new ResponseModel();
    response.setBody(userResponse);
    response.setFrom(from == null ? "callbackSentMessage" : "user");

    // responseUtil extracts the conversation id, text and message id. A conversation with no
    // record gets one with normal state and the default callback, and the extracted data is passed
    // on.
    return responseUtil
        .getMessage(userResponse)
        .flatMap(
            data ->
                conversationDAO
                    .existsByConversationId(data.getIdConversation())
                    .flatMap(
                        exists -> {
                          if (!exists) {
                            return conversationDAO
                                .save(
                                    new StateConversation(
                                        data.getIdConversation(),
                                        StatusUtil.ST_NORMAL,
                                        defaultCallback))
                                .thenReturn(data);
                          }
                          return Mono.just(data);
                        }))
        .flatMap(
            data -> {
              // With no text to inspect, the stored status is returned unchanged.
              if (data == null || data.getMessage() == null) {
                System.out.println(" \n\n\n" + "message: " + data);
                return conversationDAO.getStatusConversationByConversationId(
                    data.getIdConversation());
              }
              // Spaces are removed and the text is uppercased before it is compared with the
              // command constants; for example, "a b" becomes "AB".
              String message = data.getMessage().replaceAll(" ", "").toUpperCase();
              // Each recognised command sets the new state with a null callback, which keeps the
              // stored callback. It then marks the incoming message as read and returns the new
              // state. This command maps to ST_THINKAGENT, not ST_ASESOR.
              if (message.equals(StatusUtil.ST_ASESOR)) {
                return validateAndUpdateChat(
                        data.getIdConversation(), StatusUtil.ST_THINKAGENT, null)
                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                    .then(Mono.just(StatusUtil.ST_THINKAGENT));
              } else if (message.equals(StatusUtil.ST_LHIA)) {
                return validateAndUpdateChat(data.getIdConversation(), StatusUtil.ST_LHIA, null)
                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                    .then(Mono.just(StatusUtil.ST_LHIA));
              } else if (message.equals(StatusUtil.ST_FINALIZAR)) {
                return validateAndUpdateChat(data.getIdConversation(), StatusUtil.ST_NORMAL, null)
                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                    .then(Mono.just(StatusUtil.ST_NORMAL));
              } else if (data.getMessage().toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI")) {
                return validateAndUpdateChat(data.getIdConversation(), StatusUtil.ST_NORMAL, null)
                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                    .then(Mono.just(StatusUtil.ST_NORMAL));
              }
              System.out.println(" \n\n\n" + "message: " + data);
              // Any other text leaves the state as it is and returns the stored status.
              return conversationDAO.getStatusConversationByConversationId(data.getIdConversation());
            });
  }

  @Override
  public Mono<Void> validateStateAsesor(String conversationId) {
    // Writes only when the status differs from ST_ASESOR, and reuses the stored callback. If
    // either the status or the callback lookup is empty, nothing is written.
    return getStatusCoonversation(conversationId)
        .flatMap(
            status -> {
              if (!status.equals(StatusUtil.ST_ASESOR)) {
                return getCallbackIdFromConversationId(conversationId)
                    .flatMap(
                        callbackId ->
                            validateAndUpdateChat(
                                    conversationId, StatusUtil.ST_ASESOR, callbackId)
                                .then());
              } else {
                return Mono.empty();
              }
            });
  }

  @Override
  public Mono<Void> updateStateByConversationId(String conversationId, String state) {
    // The status value itself is not read. An empty status or callback lookup means no update
    // takes place, so this only changes conversations whose record already holds both values.
    return getStatusCoonversation(conversationId)
        .flatMap(
            status ->
                getCallbackIdFromConversationId(conversationId)
                    .flatMap(
                        callbackId ->
                            validateAndUpdateChat(conversationId, state, callbackId).then()));
  }

  /**
   * Upserts a conversation. An existing record is reactivated, given the new state and an update
   * timestamp, and saved. A missing record is created with the two- or three-argument constructor,
   * depending on whether a callback was given.
   */
  @Override
  public Mono<Void> validateAndUpdateChat(
      String conversationId, String stateConversation, String callback) {
    return conversationDAO
        .existsByConversationId(conversationId)
        .flatMap(
            exists -> {
              log.warn("estado: {}", exists);
              if (exists) {
                return conversationDAO
                    .findByConversationId(conversationId)
                    .flatMap(
                        conversation -> {
                          conversation.setActive(true);
                          conversation.setStateConversation(stateConversation);
                          conversation.setUpdatedAt(LocalDateTime.now());
                          // A null callback keeps the previous one, which is how command-driven
                          // changes preserve the conversation's channel.
                          if (callback != null) {
                            conversation.setCallbackId(callback);
                          }
                          return conversationDAO.save(conversation).then();
                        });

              } else {
                StateConversation newConversation =
                    callback == null
                        ? new StateConversation(conversationId, stateConversation)
                        : new StateConversation(conversationId, stateConversation, callback);
                return conversationDAO.save(newConversation).then();
              }
            });
  }

  @Override
  public Mono<Void> updateStateCloseConversation(String conversationId) {
    log.info("Cerrando conversación: {}", conversationId);

    // Closing resets the state to normal and keeps the stored callback.
    return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, null);
  }

  @Override
  public Mono<Void> updateStateConversation(
      String conversationId, String event, String callback, String nick) {
    log.info(
        "Actualizando conversación: {}, estado: {}, callback: {}",
        conversationId,
        event,
        callback);
    // The event is normalised before matching; for example, " Think agent " becomes "THINKAGENT".
    event = event.toUpperCase().trim().replace(" ", "");
    // Built for every event, but it is sent only in the advisor hand-off branches, with the given
    // nick and a fixed help request.
    RequestMessageModel messageModelTSA =
        new RequestMessageModel(
            conversationId,
            MessageTypeUtils.TYPE_MESSAGE,
            nick,
            MessageTypeUtils.TYPE_TEXT,
            "Hola, necesito ayuda de un asesor.");

    // BOT and NORMAL both map to ST_NORMAL.
    if (Objects.equals(event, "BOT")) {
      return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, callback);
    } else if (Objects.equals(event, "NORMAL")) {
      return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, callback);
    } else if (Objects.equals(event, "ASESOR")) {
      // The steps run in sequence: the state save, then the message to the advisor service with
      // the callback, then the WhatsApp notice. An error in an earlier step stops the later ones,
      // and the final then() discards the result.
      return validateAndUpdateChat(conversationId, StatusUtil.ST_THINKAGENT, callback)
          .then(thinkAgentApiService.sendMesssageToAsesor(messageModelTSA, callback))
          .then(
              whatsappService.sendTextMessage(
                  conversationId,
                  "Gracias por usar Lhia.\n\n"
                      + "En un momento un asesor se pondrá en contacto contigo."))
          .then();
    } else if (Objects.equals(event, "LHIA")) {
      // LHIA and CAMPANA only change the state and send no messages.
      return validateAndUpdateChat(conversationId, StatusUtil.ST_LHIA, callback);

    } else if (Objects.equals(event, "CAMPANA")) {
      return validateAndUpdateChat(conversationId, StatusUtil.ST_CAMPANA, callback);
    } else if (Objects.equals(event, "THINKAGENT")) {
      return validateAndUpdateChat(conversationId, StatusUtil.ST_THINKAGENT, callback)
          .then(thinkAgentApiService.sendMesssageToAsesor(messageModelTSA, callback))
          .then(
              whatsappService.sendTextMessage(
                  conversationId,
                  "Gracias por usar Lhia.\n\n"
                      + "En un momento un asesor se pondrá en contacto contigo."))
          .then();
    } else {
      // Any unrecognised event is treated like ASESOR and THINKAGENT: the conversation moves to
      // ST_THINKAGENT and both notifications are sent.
      return validateAndUpdateChat(conversationId, StatusUtil.ST_THINKAGENT, callback)
          .then(thinkAgentApiService.sendMesssageToAsesor(messageModelTSA, callback))
          .then(
              whatsappService.sendTextMessage(
                  conversationId,
                  "Gracias por usar Lhia.\n\n"
                      + "En un momento un asesor se pondrá en contacto contigo."))
          .then();
    }
  }
}
