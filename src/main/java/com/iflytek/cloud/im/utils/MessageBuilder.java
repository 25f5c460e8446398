/*
 * Builds outgoing chat data: ImMessage envelopes for data messages and read receipts, and
 * CommonMsgContent records for text, image, audio and video. The media builders check the receiver
 * and the file, hash the file, copy it into a media folder under its md5, save the record as
 * sending, and then upload it through the CloudStorage singleton. When the upload succeeds, the
 * storage fid is written into the JSON body, the record is saved again and onSuccess is called.
 * When it fails, the record is marked unsent on a background thread and onError gets the client
 * message id. Each media builder returns the pending record before the upload ends, or null after
 * reporting an error through the callback.
 */
package com.iflytek.cloud.im.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.service.DatabaseManager;
import com.iflytek.cloud.im.core.service.SessionManager;
import com.iflytek.cloud.im.core.util.DurationUtil;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.MessageBody;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.TextMsg;
import com.iflytek.cloud.im.entity.msg.VideoMsg;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.cloud.storage.HttpResponseListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {

	/**
	 * The limit is 5 * 1024 * 1024 = 5,242,880 bytes. Each media check uses "greater than", so a
	 * file of exactly 5,242,880 bytes is still accepted.
	 */
	private static final long MAX_SIZE = 5 * 1024 * 1024;
	private static final String TAG = "MessageBuilder";

	public MessageBuilder(){
		
	}
	

    /**
     * 构建普通protobuf消息体
     * @param appId 消息来自app
     * @param content 业务层内容
     * @return protobuf消息体
     */
	public static ImMessage buildGernalMessage(boolean isPad, String appId, String content){
		// This fills the same envelope fields as buildReadReceiptMessage except the command, which
		// marks this one as a data message. The content string is stored unchanged.
		ImMessage pb=new ImMessage();
		pb.setCmd(MessageConstant.MESSAGE_CMD_MSG_DATA);
		pb.setServiceType(MessageConstant.MESSAGE_SERVICE_TYPE_MSG);
		pb.setVersion(MessageConstant.MESSAGE_VERSION);
		pb.setAppid(appId);
		pb.setContent(content);
        // Device type 3 marks a message sent from a pad, 1 one sent from a phone.
        pb.setDeviceType(isPad?MessageConstant.MESSAGE_DEVICE_TYPE_PAD:MessageConstant.MESSAGE_DEVICE_TYPE_PHONE);
		return pb;
	}

    /**
     * 构建回执protobuf消息体
     */
    public static ImMessage buildReadReceiptMessage(boolean isPad, String appid, String content){
        // The envelope matches buildGernalMessage but carries the read-receipt command, so the
        // receiving side can tell an acknowledgement from a chat message.
        ImMessage pb=new ImMessage();
        pb.setCmd(MessageConstant.MESSAGE_CMD_MSG_READ_RECEIPT);
		//服务类型
        pb.setServiceType(MessageConstant.MESSAGE_SERVICE_TYPE_MSG);
		//协议版本
        pb.setVersion(MessageConstant.MESSAGE_VERSION);
		//设备平台
        pb.setDeviceType(isPad? MessageConstant.MESSAGE_DEVICE_TYPE_PAD:MessageConstant.MESSAGE_DEVICE_TYPE_PHONE);
        pb.setAppid(appid);
        pb.setContent(content);
        return pb;
    }

	/**
	 * 构建普通消息体
	 */
	public static CommonMsgContent buildGernalContent(String to,
			Boolean isGroupChat, int postType, String spare, MessageBody messageBody) {
		// Each call creates a new random UUID as the client message id. Two calls with the same
		// arguments therefore give two distinct messages.
		CommonMsgContent content = new CommonMsgContent();
		content.setcMsgID(UUID.randomUUID().toString());
		content.setSender(SessionManager.getCurrentUserId());
		content.setReceiver(to);
		// 接收类型：1为群组，0为个人
		content.setRecvType(isGroupChat ? MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP
				: MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_PERSONAL);
		// 消息是否发送离线推送
		content.setEnabledPush(true);
		// The body is stored in its serialized form. The media builders later replace it with a
		// version that includes the storage fid, so this first string has no fid.
		content.setMsgBody(messageBody.msg2String());
		content.setPostType(postType);
		// The send time is in whole seconds, not milliseconds. For example, 12,345 ms becomes 12
		// after the integer division.
		long currentTime = System.currentTimeMillis() / 1000;
		content.setSendTime(currentTime);
		// The sender's own copy is marked read here. buildTextMsgcontent separately marks the
		// other side's status as unread.
		content.setHasRead(MessageConstant.MESSAGE_CONTENT_READED);
		content.setExt(spare);
		return content;
		
	}

    /**
     * The roles are the reverse of an outgoing message: the sender passed in is the original
     * message's sender, and the current user is the receiver of the acknowledged message.
     */
    public static MessageContent buildReadReceiptContent(int recvType, String sender, long seqId){
        MessageContent content = new MessageContent();
        content.setcMsgID(UUID.randomUUID().toString());
        content.setRecvType(recvType);
        content.setSender(sender);
        content.setReceiver(SessionManager.getCurrentUserId());
        content.setSeqID(seqId);
        return content;
    }
	
	/**
	 * 构建图片消息体，并将图片上传到云存储
	 */
	public static CommonMsgContent buildImgMsgContent(final String to,
			final String picPath, final Boolean isGroupChat,final String spare,
			final BuildMsgResultCallback<CommonMsgContent> callback) {
		// This stays null on every early exit. In those cases the caller gets null back and
		// onError is called with a null message id, because no record exists yet.
		CommonMsgContent content = null;
		if (TextUtils.isEmpty(to)) {
			callback.onError(null,IMClientError.ERROR_NULL_PARAMETER);
		} else if (!FileUtils.fileExists(picPath)) {
			callback.onError(null,IMClientError.ERROR_NO_FILE_OR_DATA);
		} else {
			try {
				// lastIndexOf returns -1 when the path has no slash, so substring(0) keeps the
				// whole path. For example, "/sdcard/a.jpg" gives "a.jpg".
				int tmpIndex = picPath.lastIndexOf("/");
				String fileName = picPath.substring(tmpIndex + 1);
				final String fileFormat = FileUtil.parseFileFormat(fileName);
				// The file is refused when the parsed format is empty or equal to the whole file
				// name. The name must therefore yield a format that differs from the name itself.
				if (TextUtils.isEmpty(fileFormat)
						|| StringUtil.equals(fileFormat, fileName)) {
					callback.onError(null,IMClientError.ERROR_PARAMETER);
				} else {
					// The size is an int in bytes and is compared with the long MAX_SIZE. The same
					// value goes into the body as "size".
					final int fileSize = FileUtil.getFileSize(picPath);
					if (fileSize > MAX_SIZE) {
						callback.onError(null,IMClientError.ERROR_FILE_TOO_BIG);
					} else {
						// If hashing fails (getFileMd5 throws or gives null) the image is refused, as
						// the audio is, since the copy, body and upload are all named by the md5.
						String fileMd5 = "";
						try {
							fileMd5 = FileUtil.getFileMd5(picPath);
							if (fileMd5 == null) {
								throw new FileNotFoundException(picPath);
							}
						} catch (final FileNotFoundException e) {
							e.printStackTrace();
							callback.onError(null,IMClientError.ERROR_NO_FILE_OR_DATA);
							return content;
						}
						// 把文件复制到文件夹中
						copyFileToMediaDir(picPath, MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG, fileMd5);
						// This object is final because the upload callback later adds "fid" to the
						// same object and rebuilds the ImageMsg from it.
						final JSONObject newJBody = new JSONObject();
						newJBody.put("text", "图片");
						newJBody.put("name", fileMd5);
						newJBody.put("md5", fileMd5);
						newJBody.put("fmt", fileFormat);
						newJBody.put("size", fileSize);
						// Images always use the default post type. Unlike the audio and text
						// builders, no caller-supplied post type is involved.
						final CommonMsgContent imgContent = buildGernalContent(
								to, isGroupChat,
								MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT, spare, new ImageMsg(
										newJBody));
						imgContent.setMsgType(MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG);
						imgContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_ING);
						// The record is saved before the upload so it exists in the database with
						// the sending state. It is saved again once the fid is known.
						saveMessage(imgContent);
						Map<String, String> param = new HashMap<String, String>();
						// The uploaded file name is the md5, the same name used for the local copy
						// in the image folder.
						param.put("fileName", fileMd5);
						param.put("token", SessionManager.getToken());
						param.put("uid", SessionManager.getCurrentUserId());
						param.put("fmt", fileFormat);
						// The upload directory is set on the shared CloudStorage singleton
						// immediately before each upload. Every media builder does this with its
						// own folder.
						CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathImg());
						CloudStorage.getCloudStorage().uploadSmallFile(param,
								new HttpResponseListener() {

									@Override
									public void onSuccess(long jobID,
											ResponseParameters parameters) {
										LogDebug.d(TAG, "image upload to storage successed");
										// The fid returned by storage is the only thing the
										// success path adds. The body is rebuilt, written back
										// into the same record, saved, and then handed to
										// onSuccess.
										String fid = parameters.getFid();
										MessageBody newBody;
										try {
											newJBody.put("fid", fid);
											newBody = new ImageMsg(newJBody);
											imgContent.setMsgBody(newBody
													.msg2String());
											saveMessage(imgContent);
											callback.onSuccess(imgContent);
										} catch (final JSONException e) {
											LogDebug.e(TAG, "build image msg failed");
											// On a JSON failure the record is marked unsent and
											// the error carries the message id. This lets the
											// caller match it to the pending record already
											// returned.
											updateMessageState(
													imgContent.getCMsgID(),
													MessageConstant.MESSAGE_CONTENT_SEND_UN);
											callback.onError(imgContent.getCMsgID(),IMClientError.ERROR_JSON_SDK);
										}
									}

									@Override
									public void onFailed(long jobID, int errCode) {
										LogDebug.d(TAG, "image upload to storage failed");
										// The storage error code is passed through unchanged.
										// onError runs here before the background status update is
										// scheduled, so it may see the record still marked as
										// sending.
										callback.onError(imgContent.getCMsgID(),errCode);
										updateMessageState(
												imgContent.getCMsgID(),
												MessageConstant.MESSAGE_CONTENT_SEND_UN);
									}
								});
                        // The record is returned at once, in the sending state and without a fid.
                        // The final body arrives only through onSuccess.
                        content=imgContent;

					}
				}
			} catch (final JSONException e) {
					e.printStackTrace();
				    callback.onError(null,IMClientError.ERROR_JSON_SDK);
			}
		}
        return content;
	}

	/**
	 * 构建声音消息体，并将音频上传到云存储
	 */
	public static CommonMsgContent buildAudioMsgContent(final String to,
			final String audioPath,
			final boolean isGroupChat, final int postType, final String spare,
			final BuildMsgResultCallback<CommonMsgContent> callback) {
		CommonMsgContent content = null;

		if (TextUtils.isEmpty(to)) {
			LogDebug.d(TAG,"buildAudioMsgContent: " + IMClientError.ERROR_NULL_PARAMETER);
			callback.onError(null,IMClientError.ERROR_NULL_PARAMETER);
		} else if (!FileUtils.fileExists(audioPath)) {
			LogDebug.d(TAG,"buildAudioMsgContent: " + IMClientError.ERROR_NO_FILE_OR_DATA);
			callback.onError(null,IMClientError.ERROR_NO_FILE_OR_DATA);
		} else if (postType != MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT
				&& postType != MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_TEXT
				&& postType != MessageConstant.MESSAGE_CONTENT_POSTTYPE_WORDS) {
			LogDebug.d(TAG,"buildAudioMsgContent: " + IMClientError.ERROR_PARAMETER);
			callback.onError(null,IMClientError.ERROR_PARAMETER);
		} else {
			int tmpIndex = audioPath.lastIndexOf("/");
			LogDebug.d(TAG,"audioPtah is: " + audioPath);
			String fileName = audioPath.substring(tmpIndex + 1);
			final String fileFormat = FileUtil.parseFileFormat(fileName);
			if (TextUtils.isEmpty(fileFormat) || StringUtil.equals(fileFormat, fileName)) {
				LogDebug.d(TAG,"buildAudioMsgContent: " + IMClientError.ERROR_PARAMETER);
				callback.onError(null,IMClientError.ERROR_PARAMETER);
			} else {
				// Here the size is a double, so "size" is put into the JSON as a double. The image
				// and video builders put it as an int.
				final double fileSize = FileUtil.getFileSize(audioPath);
				// The duration is derived from format, path and size before the size check. It is
				// computed even for a file that is then refused as too big.
				final String duration = DurationUtil.getDuration(fileFormat,
						audioPath, fileSize);
				LogDebug.d(TAG,"durtaion is:" + duration);
				if (fileSize > MAX_SIZE) {
					callback.onError(null,IMClientError.ERROR_FILE_TOO_BIG);
				} else {
					String fileMd5 = "";
					try {
						fileMd5 = FileUtil.getFileMd5(audioPath);
						if (fileMd5 == null) {
							throw new FileNotFoundException(audioPath);
						}
					} catch (final FileNotFoundException e) {
						e.printStackTrace();
						callback.onError(null,IMClientError.ERROR_NO_FILE_OR_DATA);
						LogDebug.w(TAG, "get MD5 failed");
						return content;
					}
					// 把文件复制到指定文件夹下
					copyFileToMediaDir(audioPath, MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO, fileMd5);
					JSONObject newJBody;
					try {
						newJBody = new JSONObject();
						newJBody.put("dur", duration);
						newJBody.put("md5", fileMd5);
						newJBody.put("fmt", fileFormat);
						newJBody.put("name", fileMd5);
						newJBody.put("size", fileSize);
						final AudioMsg audioMsg = new AudioMsg(newJBody);
						final CommonMsgContent audioContent = buildGernalContent(
								to, isGroupChat,
								MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT, spare, audioMsg);
						audioContent.setMsgType(MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO);
						// buildGernalContent was given the default post type. The caller's
						// validated postType replaces it here.
						audioContent.setPostType(postType);
						audioContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_ING);
						saveMessage(audioContent);
						Map<String, String> param = new HashMap<String, String>();
						param.put("token", SessionManager.getToken());
						param.put("uid", SessionManager.getCurrentUserId());
						param.put("fileName", fileMd5);
						param.put("fmt", fileFormat);
						CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathAudio());
						CloudStorage.getCloudStorage().uploadSmallFile(param,
								new HttpResponseListener() {

									@Override
									public void onSuccess(long jobID,
											ResponseParameters parameters) {
										String fid = parameters.getFid();
										MessageBody newBody;
										try {
											// After upload, a pcm recording is labelled spx in the
											// body's fmt. Only the body changes; the upload
											// parameters still carried "pcm".
											if (fileFormat.equals("pcm")) {
												newJBody.put(
														"fmt",
														"spx");
											}
											newJBody.put("fid", fid);
											newBody = new AudioMsg(newJBody);
											LogDebug.d(TAG,"buildMsg Success,newBody is: "+ newBody.msg2String());
											audioContent.setMsgBody(newBody
													.msg2String());
											saveMessage(audioContent);
											callback.onSuccess(audioContent);
										} catch (final JSONException e) {
											e.printStackTrace();
											callback.onError(audioContent.getCMsgID(),IMClientError.ERROR_JSON_SDK);
											updateMessageState(
													audioContent.getCMsgID(),
													MessageConstant.MESSAGE_CONTENT_SEND_UN);
										}

									}

									@Override
									public void onFailed(long jobID, int errCode) {
										callback.onError(audioContent.getCMsgID(),errCode);
										updateMessageState(
												audioContent.getCMsgID(),
												MessageConstant.MESSAGE_CONTENT_SEND_UN);
									}
								});
						content = audioContent;
					} catch (final JSONException e) {
							e.printStackTrace();
							callback.onError(null,IMClientError.ERROR_JSON_SDK);
					}
				}
			}
		}
		return content;
	}

	/**
	 * Both the video and its thumbnail must exist, must have a parsable format, and must each be
	 * at most MAX_SIZE. The limit applies to each file separately, not to their sum.
	 */
	public static CommonMsgContent buildVideoMsgContent(final String to,final boolean isGroupChat,
			final String videoPath, final String thumbnailPath, final String spare,
			final BuildMsgResultCallback<CommonMsgContent> callback) {

		if (TextUtils.isEmpty(to)) {
			callback.onError(null,IMClientError.ERROR_NULL_PARAMETER);
		} else if (!FileUtils.fileExists(videoPath)
				|| !FileUtils.fileExists(thumbnailPath)) {
			callback.onError(null, IMClientError.ERROR_NO_FILE_OR_DATA);
		} else {
			// To get file's format
			int tmpIndex = videoPath.lastIndexOf("/");
			String fileName = videoPath.substring(tmpIndex + 1);
			final String fileFormat = FileUtil.parseFileFormat(fileName);
			if (TextUtils.isEmpty(fileFormat) || StringUtil.equals(fileFormat, fileName)) {
				callback.onError(null,IMClientError.ERROR_PARAMETER);
			} else {
				// 得到缩略图的文件类型
                int tmpIndex2 = thumbnailPath.lastIndexOf("/");
                String fileName2 = thumbnailPath.substring(tmpIndex2 + 1);
				final String thumbFormat = FileUtil.parseFileFormat(fileName2);
				if (TextUtils.isEmpty(thumbFormat)
                        || StringUtil.equals(thumbFormat, fileName2)) {
					callback.onError(null,IMClientError.ERROR_PARAMETER);
				} else {
					int fileSize = FileUtil.getFileSize(videoPath);
					int thumbSize = FileUtil.getFileSize(thumbnailPath);
					// 处理文件超过大小
					if (fileSize > MAX_SIZE || thumbSize > MAX_SIZE) {
							callback.onError(null,IMClientError.ERROR_FILE_TOO_BIG);
					} else {
                        // Both variables are left without an initializer because the catch below
                        // returns. They are therefore assigned whenever execution reaches the copy
                        // step.
                        String fileMD5;
                        String thumMD5;
						try {
							fileMD5 = FileUtil.getFileMd5(videoPath);
							thumMD5 = FileUtil.getFileMd5(thumbnailPath);
							if (fileMD5 == null || thumMD5 == null) {
								// A null hash for either file raises the same error. The exception
								// is built with the video path even when only the thumbnail
								// failed.
								throw new FileNotFoundException(videoPath);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							callback.onError(null, IMClientError.ERROR_NO_FILE_OR_DATA);
							return null;
						}

						// 把视频和缩略图复制到指定文件夹下
						copyFileToMediaDir(videoPath, MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO, fileMD5);
						// The thumbnail goes into the video folder as well, named by its own md5,
						// next to the video's copy.
						copyFileToMediaDir(thumbnailPath, MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO, thumMD5);

						try {
										JSONObject newJBody = new JSONObject();
										newJBody.put("md5", fileMD5);
										newJBody.put("name", fileMD5);
										newJBody.put("fmt", fileFormat);
										newJBody.put("size", fileSize);
										newJBody.put("thumbName",
												thumMD5);
										newJBody
												.put("thumbFmt", thumbFormat);
										newJBody.put("thumbMd5", thumMD5);
										newJBody.put("thumbSize", thumbSize);

										final VideoMsg videoMsg = new VideoMsg(
												newJBody);
										// Width, height and duration come from the video file's
										// metadata. extractMetadata gives null for a missing key,
										// and parseInt below then throws NumberFormatException,
										// which the JSONException catch does not catch.
										MediaMetadataRetriever retriever = new MediaMetadataRetriever();
										retriever.setDataSource(videoPath);
										String videoWidth = retriever
												.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
										String videoHeight = retriever
												.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
										String videoDuration = retriever
												.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
										try {
											// A failed release is only logged. The values already
											// read are still used.
											retriever.release();
										} catch (IOException e) {
											LogDebug.w(TAG, "release retriever failed");
										}
										int width = Integer.parseInt(videoWidth);
										int height = Integer.parseInt(videoHeight);
										// METADATA_KEY_DURATION is reported in milliseconds, so
										// the message stores a duration in milliseconds.
										int duration = Integer.parseInt(videoDuration);
										videoMsg.setHeight(height);
										videoMsg.setWidth(width);
										videoMsg.setDuration(duration);
										LogDebug.d(TAG,"buildVideoMsgContent: msg2String"+ videoMsg.msg2String());
										final CommonMsgContent videoContent = buildGernalContent(
												to, isGroupChat,
												MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT, spare, videoMsg);
										videoContent.setMsgType(MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO);
										videoContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_ING);
									    // 将消息存储到sdk
										saveMessage(videoContent);
								        //上传视频文件
										Map<String, String> param = new HashMap<String, String>();
										param.put("uid", SessionManager.getCurrentUserId());
										param.put("token", SessionManager.getToken());
										param.put("fileName", fileMD5);
										param.put("fmt", fileFormat);
										CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathVideo());
										// 上传视频文件到云存储
										CloudStorage.getCloudStorage().uploadSmallFile(param, new HttpResponseListener() {

															@Override
															public void onSuccess(long jobID,
																					  ResponseParameters parameters) {
                                                                LogDebug.d(TAG, "视频上传成功");
																String fid = parameters.getFid();
                                                                //上传缩略图
                                                                Map<String, String> param2 = new HashMap<String, String>();
                                                                param2.put("uid", SessionManager.getCurrentUserId());
                                                                param2.put("token", SessionManager.getToken());
                                                                param2.put("fileName", thumMD5);
                                                                param2.put("fmt", thumbFormat);
                                                                // The path is set to the video folder again before
                                                                // the second upload, so the thumbnail lands in the
                                                                // same remote folder as the video.
                                                                CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathVideo());
                                                                CloudStorage.getCloudStorage().uploadSmallFile(param2, new HttpResponseListener() {
                                                                    @Override
                                                                    public void onSuccess(long jobID, ResponseParameters parameters) {
                                                                        LogDebug.d(TAG, "缩略图上传成功");
                                                                        String thumbfid = parameters.getFid();
                                                                        // Both fids are written only at this point, so the
                                                                        // saved body has neither fid until the second upload
                                                                        // finishes.
                                                                        videoMsg.setFid(fid);
                                                                        videoMsg.setThumbnailFid(thumbfid);
																		    videoContent.setMsgBody(videoMsg.msg2String());
																			saveMessage(videoContent);
                                                                            callback.onSuccess(videoContent);
                                                                    }

                                                                    @Override
                                                                    public void onFailed(long jobID, int errCode) {
                                                                        LogDebug.e(TAG, "upload thumbnail failed");
                                                                        // A failed thumbnail upload marks the whole message
                                                                        // unsent, even though the video itself already
                                                                        // uploaded.
                                                                        updateMessageState(videoContent.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_UN);
                                                                        callback.onError(videoContent.getCMsgID(), errCode);
                                                                    }
                                                                });
															}

															@Override
															public void onFailed(long jobID, int errCode) {
																LogDebug.e(TAG,"upload video file failed");
																updateMessageState(videoContent.getCMsgID(), MessageConstant.MESSAGE_CONTENT_SEND_UN) ;
                                                                callback.onError(videoContent.getCMsgID(), errCode);
															}
														});
									// The pending record is returned while both uploads are still
									// running. Completion is reported only through the callback.
									return videoContent;
							} catch (JSONException e) {
										// 处理JSON 错误 
										e.printStackTrace();
										callback.onError(null, IMClientError.ERROR_JSON_SDK);
										return null;
							}
					}
				}
			}
		}
		// Execution reaches here only after a check failed, and each of those checks has already
		// called onError.
		return null;

	}

	/**
	 * 构建文本消息体
	 * 
	 * @param to
	 * @param msgSendingText
	 * @param isGroupChat
	 * @param postType
	 * @param spare
	 * @return 构建失败或参数不合法时返回null
	 */
	public static CommonMsgContent buildTextMsgcontent(String to,
			String msgSendingText, boolean isGroupChat, int postType, String spare) {

		CommonMsgContent textContent;
		// Text needs a non-empty receiver and one of three post types: default, 2_VOICE or 2_ENG.
		// There is no callback, so a refusal is seen only as a null return.
		if (!TextUtils.isEmpty(to)
				&& (postType == MessageConstant.MESSAGE_CONTENT_POSTTYPE_DEFAULT
				|| postType == MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_VOICE || postType == MessageConstant.MESSAGE_CONTENT_POSTTYPE_2_ENG)) {
			try {
				TextMsg textMsg = new TextMsg(msgSendingText);
				textContent = buildGernalContent(to, isGroupChat, postType,spare,
						textMsg);
				textContent.setMsgType(MessageConstant.MESSAGE_CONTENT_MSG_TYPE_TEXT);
				textContent.setState(MessageConstant.MESSAGE_CONTENT_SEND_ING);
				textContent.setOtherSideRead(MessageConstant.MESSAGE_CONTENT_UNREAD);
				saveMessage(textContent);
				return textContent;
			} catch (Exception e) {
				LogDebug.e(TAG,"buildTextMsgcontent failed:" + e);
			}
		}
		return null;
	}

	private static void saveMessage(CommonMsgContent content) {
		LogDebug.d(TAG, "saveMessage: content:" + content);
		// When there is no DatabaseManager instance, the save is skipped and nothing reports it.
		// The builders still go on to upload and return the record.
		if (DatabaseManager.getInstance() != null ) {

				DatabaseManager.getInstance().saveMessage(content);


		}
	}
	
	private static void updateMessageState(final String msgId, final int status) {
		// Each status change runs on its own new thread. Its order relative to the callback and to
		// other saves is not fixed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (DatabaseManager.getInstance() != null) {
					DatabaseManager.getInstance().updateMessageStatus(msgId, status);
				}
			}
		}).start();
	}

	/**
	 * 复制文件到对应文件目录下
	 * 
	 * @param srcPath
	 *            源文件路径
	 * @param type
	 *            消息类型，文件类型
	 * @param name
	 *            文件md5
	 */
	private static boolean copyFileToMediaDir(String srcPath, int type,
			String name) {
		File src;
		File dst = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			String basePath;
			// Only the image, audio and video types map to a folder. Any other type returns false
			// before touching the disk.
			switch (type) {

			case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_IMG:
				basePath = FileConstant.getPathImg();
				break;
			case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_AUDIO:
				basePath = FileConstant.getPathAudio();
				break;
			case MessageConstant.MESSAGE_CONTENT_MSG_TYPE_VIDEO:
				basePath = FileConstant.getPathVideo();
				break;
			default:
				return false;

			}
			src = new File(srcPath);

			if (!src.exists()) {
				return false;
			}
			dst = new File(basePath + "/" + name);
			// An existing file under the same md5 name is left as it is and reported as false. The
			// callers ignore the result, so identical content is copied only once.
			if (dst.exists()) {
				return false;
			}

			fos = new FileOutputStream(dst);
			fis = new FileInputStream(src);
			// The file is copied in chunks of up to 10,000 bytes. For example, a 25,000-byte file
			// is read as 10,000, 10,000 and 5,000 bytes, and then read returns -1.
			byte[] bys = new byte[10000];
			int ch = 0;
			while ((ch = fis.read(bys)) != -1) {
				fos.write(bys, 0, ch);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A partial copy is removed, or the exists check above would take it as done later.
			if (dst != null) {
				dst.delete();
			}
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// True means a new copy was fully written. Every skip and every failure returns false
		// earlier.
		return true;

	}
}
