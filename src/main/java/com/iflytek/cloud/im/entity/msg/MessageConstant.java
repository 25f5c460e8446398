package com.iflytek.cloud.im.entity.msg;

/**
 * Protocol constants shared by the message classes. Values overlap across groups (subtype 1 is
 * both forced logout and message data; 3 is both refused and send default), so a value only has
 * meaning together with its service type or field. Compare against the constant for the matching
 * group, never against a bare number. The post types are 0, 1, 2, 4 and 8, which are distinct bits
 * and can be combined with OR, e.g. 2|4 = 6 for text plus English. Device type 4 means all devices
 * and is only used for push. Tip message types start at 100, above the service types 1 to 4. The
 * send-state values 0 to 2 describe a message's own progress, while 2 and 3 in the call-error
 * group mean invalid or refused. Since invalid shares 2 with send done, a state field alone cannot
 * tell a failed call from a finished send.
 */
public class MessageConstant {
	//--------------------协议版本信息----------------------------
	/**
	 * 当前协议版本
	 */
	public static final String  MESSAGE_VERSION = "1.2.0";
	//---------------------用户设备类型------------------------------
	/**
	 * 用户设备类型 = 手机
	 */
	public static final int MESSAGE_DEVICE_TYPE_PHONE = 1;
	/**
	 * 用户设备类型 = PC客户端
	 */
	public static final int MESSAGE_DEVICE_TYPE_PC = 2;
	/**
	 * 用户设备平板
	 */
	public static final int MESSAGE_DEVICE_TYPE_PAD = 3;
	/**
	 * 所有设备(只在推送消息中使用)
	 */
	public static final int MESSAGE_DEVICE_TYPE_ALL = 4;
	//----------------------消息cmdType(messagetype)-----------------
	/**
	 * 业务类型 = 消息
	 */
	public static final int MESSAGE_SERVICE_TYPE_MSG = 1;
	/**
	 * 业务类型 = 群
	 */
	public static final int MESSAGE_SERVICE_TYPE_GROUP = 2;
	/**
	 * 业务类型= 音视频通话
	 */
	public static final int MESSAGE_SERVICE_TYPE_AVCONTROL = 3;
	/**
	 * 系统通知，不会出现在消息列表中，用户不可见
	 */
	public static final int MESSAGE_SERVICE_TYPE_SYSTEM_NOTIFY = 4;
	/**
	 * 群提示信息的消息类型
	 */
	public static final int MESSAGE_TIP_MSG_BASE_TYPE = 100;
	//----------------------消息子类型(messagesubtype)-----------------------
	// 消息服务子类型
	/**
	 * 消息子类型 强制登出
	 */
	public static final int MESSAGE_CMD_MSG_FORCELOGOUT = 1;
	/**
	 * 消息子类型：消息
	 */
	public static final int MESSAGE_CMD_MSG_DATA = 1;
	/**
	 * 消息子类型：消息发送ACK
	 */
	public static final int MESSAGE_CMD_MSG_DATA_ACK = 2;
	/**
	 * 消息子类型：对方已读信息回执
	 */
	public static final int MESSAGE_CMD_MSG_READ_RECEIPT = 3;
	/**
	 * 消息子类型：自己阅读消息通知其它端
	 */
	public static final int MESSAGE_CMD_READED_NOTIFY_MSG = 4;

	/**
	 * 消息子类型：好友的消息提示消息
	 */
	public static final int MESSAGE_CMD_TIP_MSG = 5;

	// 系统服务子类型
	/**
	 * 消息子类型 退出震动
	 */
	public static final int MESSAGE_CMD_GRP_NOTYFY_EXIT = 6;
	/**
	 * 消息子类型 踢出震动
	 */
	public static final int MESSAGE_CMD_GRP_NOTYFY_KICK = 7;
	/**
	 * 消息子类型：验证信息通知
	 */
	public static final int MESSAGE_CMD_GRP_OPER_INVITE_VERIFY_RESP = 8;

	/**
	 * 消息子类型 任命管理员震动
	 */
	public static final int MESSAGE_CMD_GRP_NOTYFY_APPOINT_MGR = 9;
	/**
	 * 消息子类型 撤销管理员震动
	 */
	public static final int MESSAGE_CMD_GRP_NOTYFY_REVOKE_MGR = 10;
	/**
	 * 消息子类型 转让群主震动
	 */
	public static final int MESSAGE_CMD_GRP_NOTYFY_TRANSFER_OWNER = 11;
	/**
	 * 消息子类型 删除群组震动
	 */
	public static final int MESSAGE_CMD_GRP_NOTYFY_REMOVE_GROUP = 12;
	/**
	 * 消息子类型 通知非群主或者群管理员已经被取消
	 */
	public static final int MESSAGE_CMD_GRP_OPERATE_MANAGER = 13;
	
	/**
	 * 消息子类型 离开群组时，通知群主，要解散群组
	 */
	public static final int MESSAGE_CMD_GRP_NOTIFY_NEW_OWNER = 14;
	/**
	 * 消息子类型 音视频通话请求
	 */
	public static final int MESSAGE_CMD_AVCONTROL_REQUEST = 1;
	/**
	 * 消息子类型 音视频通话反馈
	 */
	public static final int MESSAGE_CMD_AVCONTROL_FEEDBACK = 2;
	/**
	 * 消息子类型 音视频通话挂机
	 */
	public static final int MESSAGE_CMD_AVCONTROL_HANGUP = 3;
	/**
	 * 消息子类型 音视频通话切换
	 */
	public static final int MESSAGE_CMD_AVCONTROL_SWITCH = 4;
	/**
	 * 消息子类型 音视频通话建立成功
	 */
	public static final int MESSAGE_CMD_AVCONTROL_SESSIONACK = 5;
	//------------------分组服务子类型------------------------------------
	/**
	 * 消息子类型 邀请群成员
	 */
	public static final int MESSAGE_CMD_GRP_OPERINVITE =  1;
	/**
	 * 消息子类型 申请加入群请求
	 */
	public static final int MESSAGE_CMD_GRP_OPERJOIN    =   2;
	/**
	 * 消息子类型 群验证邀请/申请好友发起确认 
	 */
	public static final int MESSAGE_CMD_GRP_OPERVERIFY   =   3;
	/**
	 * 消息子类型 好友邀请 成功通知
	 */
	public static final int MESSAGE_CMD_GRP_OPERINVITE_RESP      = 4;
	/**
	 * 消息子类型 申请加入群 成功通知
	 */
	public static final int MESSAGE_CMD_GRP_OPERJOIN_RESP      = 5;
	//------------------------------消息类型-----------------------------------------
	/**
	 * 没有附件
	 */
	public static final int MESSAGE_CONTENT_MSG_TYPE_TEXT = 0;  // 文本等
	/**
	 * 消息类型 图片
	 */
	public static final int MESSAGE_CONTENT_MSG_TYPE_IMG = 1;    //图片
	/**
	 * 消息类型 语音/语音识别
	 */
	public static final int MESSAGE_CONTENT_MSG_TYPE_AUDIO = 2; // 语音
	/**
	 * 消息类型 视频
	 */
	public static final int MESSAGE_CONTENT_MSG_TYPE_VIDEO = 3;    //视频
	/**
	 * 消息类型 其它文件
	 */
	public static final int MESSAGE_CONTENT_MSG_TYPE_FILE = 5; // 文件
	/**
	 * 消息位置类型
	 */
	public static final int MESSAGE_CONTENT_MSG_TYPE_LOCATION = 6;
	//------------------------------生成消息时，语音识别引擎默认post方式-----------------------
	//post方式: 0-默认 1-语音,2-文本,4-英文，8-文字转语音
	/**
	 * 语音识别引擎默认post方式: 默认
	 */
	public static final int MESSAGE_CONTENT_POSTTYPE_DEFAULT  = 0;
	/**
	 * 语音识别引擎默认post方式: 语音
	 */
	public static final int MESSAGE_CONTENT_POSTTYPE_2_VOICE = 1;
	/**
	 * 语音识别引擎默认post方式: 文本
	 */
	public static final int MESSAGE_CONTENT_POSTTYPE_2_TEXT = 2;
	/**
	 * 语音识别引擎默认post方式: 英文
	 */
	public static final int MESSAGE_CONTENT_POSTTYPE_2_ENG = 4;
	/**
	 * 语音识别引擎默认post方式: 文字转语音
	 */
	public static final int MESSAGE_CONTENT_POSTTYPE_WORDS = 8;
	//-----------------------------------消息体分发---------------------------------
	/**
	 * 消息体分发 未作解析和处理
	 */
	public static final int MESSAGE_CONTENT_UNHANDLED = 0;
	/**
	 * 消息体分发 解析和处理已经完成
	 */
	public static final int MESSAGE_CONTENT_HANDLED = 1;
	//--------------------------------消息已读未读----------------------------------
	/**
	 * 消息已读标志 = 未读
	 */
	public static final int MESSAGE_CONTENT_UNREAD = 0;
	/**
	 * 消息已读标志 = 已读
	 */
	public static final int MESSAGE_CONTENT_READED = 1;
	//--------------------------------发送接口调用错误值----------------------------------
	/**
	 * 调用错误值之无效
	 */
	public static final int MESSAGE_CONTENT_INVALID = 2;
	/**
	 * 调用错误值之拒绝
	 */
	public static final int MESSAGE_CONTENT_REFUSED = 3;
	/**
	 * 调用默认值
	 */
	public static final int MESSAGE_CONTENT_SEND_DEFAULT = 3;
	//-------------------------------消息发送和接收状态--------------------------------
	/**
	 * 消息发送状态之未发送
	 */
	public static final int MESSAGE_CONTENT_SEND_UN = 0;
	/**
	 * 消息发送状态之发送中
	 */
	public static final int MESSAGE_CONTENT_SEND_ING = 1;
	/**
	 * 消息发送状态之发送完成并且成功
	 */
	public static final int MESSAGE_CONTENT_SEND_DONE = 2;
	//-------------------------------消息接收--------------------------------
	/**
	 * 消息接收 类型之 个人
	 */
	public static final int MESSAGE_CONTENT_RECEIVE_TYPE_PERSONAL = 0;
	/**
	 * 消息接收 类型之 群
	 */
	public static final int MESSAGE_CONTENT_RECEIVE_TYPE_GROUP = 1;
	/**
	 * 消息接收 类型之 系统
	 */
	public static final int MESSAGE_CONTENT_RECEIVE_TYPE_GROUP_NOTIFY = 2;
	
	//-------------------------------消息通知类型--------------------------------
	/**
	 * 消息通知类型之离线
	 */
	public static final int MESSAGE_NOTIFY_TYPE_OFFLINE = 2;
	
	//-----------------------好友信息同步标志--------------------------------
	/**
	 * 个人消息同步标志
	 */
	public static final String MESSAGE_SYNC_PERSONAL_MSG_KEY = "1";	
	/**
	 * 个人信息同步标志
	 */
	public static final String MESSAGE_SYNC_PERSONAL_INFO_KEY = "2";	
			
	/**
	 * 好友信息同步标志
	 */
	public static final String MESSAGE_SYNC_FRIEND_INFO_KEY = "3";
	
	/**
	 * 个人同步使用的文本体聊天id
	 */
	public static final String MESSAGE_SYNC_PERSON_CHATID = "im_sync_personal_chat_id";
	
	//===============================消息消息用户可见（arg1）====================================
	/**
	 * 用户可见消息标志
	 */
	public static final int IS_ONLINE = 1;
	
	/**
	 * 用户可见消息标志
	 */
	public static final int IS_OFFLINE = 0;	
	
	//===============================推送对象类型（objectType）====================================
	/**
	 * 推送对象类型 = 点对点推送
	 */
	public static final int MESSAGE_OBJECT_TYPE_SIGNAL = 1;
	
	/**
	 * 推送对象类型 = 点对列表推送
	 */
	public static final int MESSAGE_OBJECT_TYPE_LIST = 2;
	
	/**
	 * 推送对象类型 = 群推送（目标用户为群aid）
	 */
	public static final int MESSAGE_OBJECT_TYPE_GROUP = 3;
	
	/**
	 * 推送对象类型 = 系统推送（所有用户）
	 */
	public static final int MESSAGE_OBJECT_TYPE_ALL_USERS = 4;
}
