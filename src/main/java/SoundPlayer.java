/*
 * Keeps up to 16 media players created from in-memory audio and plays at most one at a time. The
 * id returned by addPlayer indexes both players and playerTypes. play stops the current player
 * before starting another. playerUpdate clears currentPlayer when the media ends.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

	private Player players[];
	private byte[] playerTypes;
	private int playerCount;
	/**
	 * Holds -1 while nothing is playing, and stop does nothing in that state.
	 */
	private int currentPlayer = -1;

	public SoundPlayer() {
		players = new Player[16];
		playerTypes = new byte[16];
		playerCount = 0;
	}

	// 新增播放器 Add Player
	public final int addPlayer(byte[] data, int type) {

		ByteArrayInputStream fis = new ByteArrayInputStream(data);

		try {
			// Increments before storing, so the first id is 1 and slot 0 is never filled.
			playerCount++;

			switch (type) {

			case 0: {
				Player player = Manager.createPlayer(
						fis, "audio/midi");
				// Only MIDI players get this listener, so only their end of media resets
				// currentPlayer.
				player.addPlayerListener(this);
				players[playerCount] = player;
				playerTypes[playerCount] = 0;
				break;
			}

			case 1: {
				Player player = Manager.createPlayer(
						fis, "audio/amr");
				players[playerCount] = player;
				playerTypes[playerCount] = 1;
				break;
			}

			case 2: {
				Player player = Manager.createPlayer(
						fis, "audio/mp3");
				players[playerCount] = player;
				playerTypes[playerCount] = 2;
				break;
			}

			}
			return playerCount;
		} catch (Exception ex) {
			return -1;
		}
		
	}

	// play
	public final void play(int plyID) {
		if (plyID > playerCount) {
			return;
		}

		stop(currentPlayer);

		try {
			switch (playerTypes[plyID]) {
			case 0:
				// MIDI players are prefetched and realized before they start. AMR and MP3 players
				// rely on start() to do those steps itself.
				players[plyID].prefetch();
				players[plyID].realize();
				players[plyID].start();
				currentPlayer = plyID;
				break;
			case 1:
			case 2:
				players[plyID].start();
				currentPlayer = plyID;
				break;
			}
		} catch (Exception ex) {
		}
	}

	// stop
	public final void stop(int plyID) {
		if (plyID > playerCount) {
			return;
		}

		if (currentPlayer == -1)
			return;

		try {

			switch (playerTypes[plyID]) {
			case 0:
			case 1:
			case 2:
				players[plyID].stop();
				if (plyID == currentPlayer)
					currentPlayer = -1;
				break;
			}

		} catch (Exception ex) {
		}
	}

	// check start
	public final boolean isStarted(int plyID) {

		try {
			// Any exception, such as an empty slot, is reported as not started.
			if (players[plyID].getState() != Player.STARTED) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	// close
	public final void close(int plyID) {
		if (plyID > playerCount) {
			return;
		}

		try {

			switch (playerTypes[plyID]) {
			case 0:
			case 1:
			case 2:
				players[plyID].close();
				break;
			}

		} catch (Exception ex) {
		}
	}

	// 播放器狀態改變 Player State Changed
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Stops the finished player and marks that nothing is current, so the next play has
		// nothing to stop.
		if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
			currentPlayer = -1;
		}
	}

}
