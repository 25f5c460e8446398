/*
 * Connection adapter base whose subclasses implement onArrived to take packets that arrive.
 */
package com.iflytek.cloud.im.core.service;

import com.iflytek.cloud.im.core.entity.packet.Packet;

public abstract class MsgArrivalHandler extends
		com.iflytek.cloud.im.core.connection.ConnectionAdapter {

	abstract void onArrived(Packet pkt);
}
