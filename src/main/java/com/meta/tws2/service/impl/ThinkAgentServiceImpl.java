/*
 * Relays messages between ThinkAgent and WhatsApp in both directions. Outbound,
 * sendMessageToWhatsappFromTSA sends by payload type through ApiWhatsAppService, then updates the
 * conversation state and saves a history entry. Inbound, sendMessageToTAS turns extracted Meta
 * message data into a RequestMessageModel, can attach the replied-to message, resolves the
 * conversation's callback id (falling back to the canal.callback.default property) and forwards
 * everything to TsaApiService.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Repository.Services.ConversationDAO;
import com.meta.tws2.client.tsa.TsaApiService;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ExtractData;
import com.meta.tws2.data.FileMessageRequestFromHiper;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.tsa.RequestMessageModel;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.StateConversationService;
import com.meta.tws2.service.ThinkAgentService;
import com.meta.tws2.utils.EventsUtils;
import com.meta.tws2.utils.MessageTypeUtils;
import com.meta.tws2.utils.StatusUtil;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@Slf4j
@AllArgsConstructor
public class ThinkAgentServiceImpl implements ThinkAgentService {

    private final TsaApiService tsaApiService;
    private final StateConversationService stateConversationService;
    private final ApiWhatsAppService whatsAppService;
    private final HistoryConversationItemService historyConversationItemService;
    private final ConversationDAO conversationDAO;
    private final Environment env;


    /**
     * The history entry is built before sending and gets the response body as its message id.
     * State and history are updated only after a successful send, and the caller receives the send
     * response, not the fixed OK body. The rating request keeps the ST_NORMAL that
     * processMessageToTsa set.
     */
    @Override
    public Mono<ResponseEntity<String>> sendMessageToWhatsappFromTSA(RequestMessageModel requestMessageModel) {
        HistoryConversationItem historyConversationItem = new HistoryConversationItem(requestMessageModel.getId(),
                requestMessageModel.getChannel(), requestMessageModel.getPayload().getContent(),
                StatusUtil.ST_ASESOR, StatusUtil.ST_THINKAGENT, requestMessageModel.getNick());
        boolean ratingRequest = "text".equals(requestMessageModel.getPayload().getType())
                && requestMessageModel.getPayload().getContent().toUpperCase().contains(EventsUtils.CHAT_CERRADO);
        return processMessageToTsa(requestMessageModel, ratingRequest).flatMap(response -> {
            log.info("response webhook {}", response);
            historyConversationItem.setMessageMetaId(response.getBody());
            // The OK entity built here is dropped by the following then calls; the state update
            // and the history save run in that order before the WhatsApp response is emitted.
            return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"))
                    .then(ratingRequest ? Mono.<Void>empty()
                            : stateConversationService.updateStateByConversationId(requestMessageModel.getId(), StatusUtil.ST_THINKAGENT))
                    .then(historyConversationItemService.save(historyConversationItem))
                    .thenReturn(response);
        });
    }


    private Mono<ResponseEntity<String>> processMessageToTsa(RequestMessageModel requestMessageModel, boolean ratingRequest) {
        // Picks the WhatsApp send method by payload type; any type not listed falls back to
        // sending the content as plain text.
        switch (requestMessageModel.getPayload().getType()) {
            case "text":
                TextMessageRequest textMessage = new TextMessageRequest(requestMessageModel.getId(), requestMessageModel.getPayload().getContent());
                // ratingRequest is the caller's case-insensitive check for the rating phrase. After
                // sending such a message the conversation state is set to ST_NORMAL.
                if(ratingRequest){
                    return whatsAppService.sendTextMessage(textMessage).flatMap(messageMetaId -> {
                        log.info("Meta message id: {}", messageMetaId);
                        return stateConversationService.updateStateByConversationId(textMessage.getPhoneNumber(), StatusUtil.ST_NORMAL)
                                .thenReturn(messageMetaId);
                    });
                } else if(textMessage.getMessage().toUpperCase().contains("ESTE MENSAJE SE HA ELIMINADO")){
                    // The deletion notice, matched without regard to case, is not sent; a random
                    // UUID is returned as the body, so the caller stores it as the history message
                    // id and still updates state and history.
                    log.info("Mensaje de eliminación ignorado");
                    return Mono.just(ResponseEntity.ok(UUID.randomUUID().toString()));
                } else {
                    return whatsAppService.sendTextMessage(textMessage);
                }

            case "image":
                // Each media case passes the content as the file reference, with an empty string
                // as the third constructor argument.
                FileMessageRequestFromHiper imageFileRequest = new FileMessageRequestFromHiper(requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendImageMessage(imageFileRequest);

            case "video":
                FileMessageRequestFromHiper videoFileRequest = new FileMessageRequestFromHiper(requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendVideoMessage(videoFileRequest);

            case "document":
                FileMessageRequestFromHiper documentFileRequest = new FileMessageRequestFromHiper(requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendDocumentMessage(documentFileRequest);

            case "audio":
                FileMessageRequestFromHiper audioFileRequest = new FileMessageRequestFromHiper(requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendAudioMessage(audioFileRequest);
            default:
                TextMessageRequest unknowTextMessage = new TextMessageRequest(requestMessageModel.getId(), requestMessageModel.getPayload().getContent());
                return whatsAppService.sendTextMessage(unknowTextMessage);
        }
    }


    @Override
    public Mono<ResponseEntity<String>> sendMessageToTAS(ExtractData dataMessageMeta) {
        log.info("Data message meta: {}", dataMessageMeta);


        // Read on every call; used when the conversation has no stored callback id.
        String defaultCallback = env.getProperty("canal.callback.default");

        RequestMessageModel requestMessageModel = new RequestMessageModel();
        RequestMessageModel.Payload payload = new RequestMessageModel.Payload();
        // Only text keeps its own type and message; every other kind is forwarded as TYPE_FILE
        // with the file field, so the original media type is not passed on.
        if (dataMessageMeta.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
            payload.setType(dataMessageMeta.getType());
            payload.setContent(dataMessageMeta.getMessage());
        } else {
            payload.setType(MessageTypeUtils.TYPE_FILE);
            payload.setContent(dataMessageMeta.getFile());
        }
        requestMessageModel.setType("message");
        requestMessageModel.setId(dataMessageMeta.getIdConversation());
        requestMessageModel.setPayload(payload);
        requestMessageModel.setChannel("whatsapp");
        requestMessageModel.setNick(dataMessageMeta.getNick());

        // If no stored message matches the reply id, the lookup's fallback text is sent as the
        // replied message.
        if(dataMessageMeta.getReplyMessageId()!=null){

            // The callback lookup and the send run only after the replied message resolves,
            // because the payload has to carry that message before it is sent.
            return historyConversationItemService.getMessageByMetaId(dataMessageMeta.getReplyMessageId())
                    .flatMap(message -> {
                        log.info("The message replied is: {}", message);
                        requestMessageModel.getPayload().setRepliedMessage(message);
                        return conversationDAO.getCallbackByConversationId(dataMessageMeta.getIdConversation())
                                .defaultIfEmpty(defaultCallback)
                                .flatMap(callbackId -> sendMessageToTAS(requestMessageModel,callbackId));
                    });
        }
        return conversationDAO.getCallbackByConversationId(dataMessageMeta.getIdConversation())
                .defaultIfEmpty(defaultCallback).
                flatMap(callbackId -> sendMessageToTAS(requestMessageModel,callbackId));
    }
    /**
     * Forwards the model to the given callback and replaces the TSA response with a fixed OK body;
     * errors from the call are passed on unchanged.
     */
    public Mono<ResponseEntity<String>> sendMessageToTAS(RequestMessageModel requestMessageModel , String callbackId) {
        return tsaApiService.sendMesssageToAsesor(requestMessageModel,callbackId).flatMap(response -> {
            log.info("response webhook {}", response);
            return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"));
        });
    }
}
