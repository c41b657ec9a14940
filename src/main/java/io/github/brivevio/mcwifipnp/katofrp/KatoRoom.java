package io.github.brivevio.mcwifipnp.katofrp;

/// 隧道房间的实时状态；读取方只拿到快照。
public final class KatoRoom {
	/**
	 * live is touched only under the room's lock and is never handed out; readers get copies.
	 */
	private Status live = new Status();

	/**
	 * A room's state at one moment; every status() call gets a new copy.
	 */
	public static final class Status {
		public long roomId, connectionId;
		public String phase = "idle", address = "", node = "", error = "";
		public boolean tcpMux;
		public long toRemote, toLocal;
		public int connections, totalConnections;

		Status copy() {
			// Every field must be copied here; a field left out reads as its default in each
			// snapshot.
			Status copy = new Status();
			copy.roomId = roomId; copy.connectionId = connectionId; copy.phase = phase; copy.address = address;
			copy.node = node; copy.error = error; copy.tcpMux = tcpMux; copy.toRemote = toRemote; copy.toLocal = toLocal;
			copy.connections = connections; copy.totalConnections = totalConnections;
			return copy;
		}
	}

	/**
	 * Uses the same lock as update, so a snapshot never mixes two changes.
	 */
	synchronized Status snapshot() { return live.copy(); }

	/** Changes the live state under the room's lock. */
	synchronized void update(java.util.function.Consumer<Status> change) { change.accept(live); }
}
