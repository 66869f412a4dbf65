/*
 * Turns an incoming WhatsApp webhook payload into one ExtractData record. getMessage walks
 * entries, then changes, then messages, stops at the first WhatsApp message and picks fields by
 * message type. Media types first ask ApiWhatsAppService to resolve the media id into a file URL,
 * so their result arrives asynchronously. Text, location, interactive and other types are wrapped
 * at once.
 */
package com.meta.tws2.utils;

import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ExtractData;
import com.meta.tws2.data.UserResponse;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor()
public class ResponseUtil {
    private final ApiWhatsAppService apiWhatsAppService;


    /**
     * Returns an empty Mono when object is null or is not whatsapp_business_account, or when no
     * change carries the whatsapp product. It also returns empty as soon as a matching change has
     * a null messages list, without looking at later changes.
     */
    public Mono<ExtractData> getMessage(UserResponse userResponse){
        String object = userResponse.getObject();
        if(object == null) return Mono.empty();

        if(object.equals("whatsapp_business_account")){

            List<UserResponse.Entry> entry = userResponse.getEntry();
            for (UserResponse.Entry value : entry) {
                List<UserResponse.Change> changes = value.getChanges();

                for (UserResponse.Change change : changes) {
                    UserResponse.Value valueChange = change.getValue();
                    String messageProduct = valueChange.getMessaging_product();
                    // Changes from any other product are skipped, and the loops go on to the next
                    // change.
                    if(messageProduct.equals(MessagingProduct.WHATSAPP)){
                        List<UserResponse.Message> messages = valueChange.getMessages();
                        List<UserResponse.Contact> contacts = valueChange.getContacts();
                        if(messages == null){
                            return Mono.empty();
                        }
                        // The sender name comes from the first contact only; with no contacts list
                        // it stays null.
                        String nickname = contacts != null ? contacts.get(0).getProfile().getName() : null;
                        // Only the first message is processed; every branch returns
                        for (UserResponse.Message message : messages) {
                            String canal = messageProduct;
                            String from = message.getFrom();
                            String type = message.getType();
                            String messageId = message.getId();
                            UserResponse.Context context = message.getContext();
                            // messageReplyId is set only when the message quotes another message,
                            // through its context id; otherwise it is null.
                            String messageReplyId = context == null ? null : context.getId();
                            switch (type){
                                case "text":
                                    String msg =message.getText().getBody();
                                    // By position the arguments are sender, channel, nickname,
                                    // type, text, message id, reply id, media URL, file name,
                                    // button id and button title. The last four are null here.
                                    return Mono.just(new ExtractData(from, canal,nickname, type,msg,messageId,messageReplyId,null, null,null,null));

                                case "image":
                                    // Image, sticker, audio and video differ only in which media
                                    // object supplies the id. The resolved file URL fills the
                                    // media slot and the text slot stays null. If the download
                                    // Mono is empty, the result is empty too.
                                    return apiWhatsAppService.downloadMediaFile(message.getImage().getId())
                                            .map(file -> new ExtractData(from, canal,nickname, type,null,messageId,messageReplyId,
                                                    file.getUrl(), null,null, null));
                                case "sticker":
                                    return apiWhatsAppService.downloadMediaFile(message.getSticker().getId())
                                            .map(file -> new ExtractData(from, canal,nickname, type,null,messageId,messageReplyId,
                                                    file.getUrl(), null,null, null));
                                case "audio":
                                    return apiWhatsAppService.downloadMediaFile(message.getAudio().getId())
                                            .map(file -> new ExtractData(from, canal,nickname, type,null,messageId,messageReplyId,
                                                    file.getUrl(), null,null, null));
                                case "video":
                                    return apiWhatsAppService.downloadMediaFile(message.getVideo().getId())
                                            .map(file -> new ExtractData(from, canal,nickname, type,null,messageId,messageReplyId,
                                                    file.getUrl(),null,null, null));
                                case "document":
                                    String fileName = message.getDocument().getFilename();
                                    // The random UUID is joined to the original filename with no
                                    // separator, for example a 36-character UUID followed directly
                                    // by report.pdf.
                                    String fileNameCompletion = UUID.randomUUID().toString().concat(fileName);
                                    return apiWhatsAppService.downloadMediaFile(message.getDocument().getId())
                                            .map(file -> new ExtractData(from, canal,nickname, type,null,messageId,messageReplyId,
                                                    file.getUrl(),fileNameCompletion,null, null));
                                case "location":
                                    String lon = message.getLocation().getLongitude();
                                    String lat = message.getLocation().getLatitude();
                                    // Uses the seven-argument constructor, which puts latitude in
                                    // the fifth slot and longitude in the sixth, where other types
                                    // carry text and message id. The message id is therefore not
                                    // passed.
                                    return Mono.just(new ExtractData(from, canal,nickname, type,lat,lon,messageReplyId));

                                case "interactive":
                                    UserResponse.Interactive interactive = message.getInteractive();
                                    String interactiveMessage="";
                                    String idMessage=null;
                                    String titleWhatsapp=null;
                                    // Only button_reply is read, and its title fills both the text
                                    // slot and the title slot. Any other interactive type gives an
                                    // empty text and a null id and title.
                                    if(interactive.getType().equals("button_reply")){
                                        UserResponse.ButtonReply buttonReply = interactive.getButton_reply();
                                        interactiveMessage=buttonReply.getTitle();
                                        titleWhatsapp=buttonReply.getTitle();
                                        idMessage =buttonReply.getId();
                                    }
                                    return Mono.just(new ExtractData(from, canal,nickname, type,interactiveMessage,messageId,messageReplyId,null, null,idMessage,titleWhatsapp));
                                default:
                                    // Unlisted types still yield a record with the sender, type
                                    // and ids, but no content.
                                    return Mono.just(new ExtractData(from, canal,nickname, type,null,messageId,messageReplyId,null, null,null,null));
                            }

                        }
                    }
                }
            }
        }

       return Mono.empty();
    }
}
