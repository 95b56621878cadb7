import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundManager
implements PlayerListener {
	
	/**
	 * Columns as read below: 0 sound ID, 1 resource file name, 2 preload flag, 3 keep player after
	 * start, 4 format code, 5 extra loops (negative loops forever), 7 start on its own thread, 8
	 * priority.
	 */
	private byte[][] table = new byte[][]{
			{0, 0 , 0, 1, 6, 0, 0, 1, 0},
			{8, 1 , 0, 1, 6,-1, 0, 1, 0},
			{9, 2 , 0, 1, 6,-1, 0, 1, 0},
			{10, 3, 0, 1, 6,-1, 0, 1, 0},
			{1, 10, 0, 1, 10 , 0, 0, 1, 0},
			{2, 11, 0, 1, 10 , 0, 0, 1, 0},
			{3, 12, 0, 1, 10 , 0, 0, 1, 0},
			{4, 13,0, 1, 6,0, 0, 1, 0},
			{5, 14,0, 1, 6,0, 0, 1, 0},
			{6, 15, 0, 1, 10 , 0, 0, 1, 0}
	};
	Object[] players;
	private int currentIndex;
	private int playingIndex;
	public int nextTrack = 8;
	
	public void preloadAll(){
		this.players = new Object[this.table.length];//create playerArray
		for (int i=0; i< this.table.length; i++) {
			if (this.table[i][2]== 1) {//preload each track according to predefined policy
				loadPlayer(i);
			}
		}
	}
	
	
	
	public void play(final int soundId){
		this.currentIndex = this.indexOf(soundId);//get index by sound ID
		if (this.currentIndex < 0) {//failed to find ID
			return;
		}
		for (int i=0; i< this.players.length; i++) {//stop tracks with priority not above the current one
			if (this.table[i][8]<=this.table[this.currentIndex][8]) {
				this.stop(i);
			}
		}
		for (int i=0; i< this.players.length; i++) {//stop and release all players
			this.stop(i);
			if (this.players[i] != null) {
				Player tp = (Player)this.players[i];
				tp.close();
				this.players[i] = null;
			}
		}
		if (this.table[this.currentIndex][7] == 1) { //load and start on a separate thread
			new SoundThread(this).start();
		}else {
			if (this.table[this.currentIndex][2] == 1) {//preloaded policy
				this.startPlayer(this.currentIndex);
			}else {//on-demand loading policy
				this.loadPlayer(this.currentIndex);
				this.startPlayer(this.currentIndex);
			}
		}
	}
	
	public void stop(final int soundId){//stops specified sound (by soundID)
		final int i = this.indexOf(soundId);
		if (i<0) {
			return;
		}
		this.stopPlayer(i);//stops player instance of given sound
	}
	
	public void stopAll(){//stops all sound
		int i= this.table.length;
		// Counts down from the last row; empty slots are skipped in stopPlayer.
		while (--i >= 0) {
			this.stopPlayer(i);//stops player instance of given sound
		} 
	
	}
	
	
	
	private void stopPlayer(final int i){
		switch (this.table[i][4]) {
		case 6://MIDI
		case 7://iMelody
		case 10://AMR
			if (this.players[i] != null) {
				final Player p = (Player)this.players[i];
				try {
					p.stop();
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void loadPlayer(final int i){//loads specified players
		// A slot that already holds a player is left as is.
		if (this.players[i] != null) {
			return;
		}
		InputStream rs = null;
		String ext = null;
			String type=null;
			switch (this.table[i][4]) {
			case 6:
				ext = ".mid";
				type = "audio/midi";
				break;
			case 7:
				ext = ".iml";
				type = "audio/imelody";
				break;
			case 10:
				ext = ".amr";
				type = "audio/amr";
				break;
			default:
				break;
			}
		// An unknown format code leaves ext null, so no player is created and the slot stays null.
		if (this.players[i] != null || ext == null || type == null) {
			return;
		}
		try {
			// The file name is the number in column 1 plus the extension, e.g. 10 with format 10
			// gives "/10.amr".
			rs = this.getClass().getResourceAsStream( "/" + this.table[i][1] + ext);
		} catch (Exception e) {
		}
		try {//try to create a player from given stream
			this.players[i] = javax.microedition.media.Manager.createPlayer(rs, type);
			if (this.players[i]!= null) {
				final Player p = (Player)this.players[i];
				p.addPlayerListener(this);
				p.prefetch();
			}
		} catch (Exception e) {
		}
	}
	
	private void startPlayer(final int i){//starts specified player
		switch (this.table[i][4]) {
		case 6://MIDI
		case 7://iMelody
		case 10://AMR
			if (this.players[i] != null) {
				Player p = null;
				try {
					p = (Player)this.players[i];
				} catch (Exception e) {
				}
				// Starts only when this player is prefetched and the last started one is not still
				// playing; otherwise it returns and playingIndex is kept.
				if (p.getState() == Player.PREFETCHED && (this.players[this.playingIndex] == null || ((Player)this.players[this.playingIndex]).getState() != Player.STARTED )) {
					if (this.table[i][5]<0) {
						p.setLoopCount(-1);
					}
					else {
						// setLoopCount takes total plays, so a stored 0 plays once.
						p.setLoopCount(this.table[i][5]+1);
					}
				}else {
					return;
				}
				try {
					try {
						p.setMediaTime(0);
					} catch (Exception e) {
					} 
					p.start();
					this.playingIndex = i;
				} catch (Exception e) {
				}
				
				// A zero in column 3 drops the reference after starting, so the next load creates
				// a new player.
				if (this.table[i][3]==0) {
					this.players[i] = null;
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Linear search; the first row with a matching ID wins, and -1 means no match.
	 */
	private int indexOf(final int r){//return index (search by sound ID)
		for (int i=0; i< this.table.length;i++) {
			if (this.table[i][0]==r) {
				return i;
			}
		}
		return -1;
	}
	
	byte[][] getTable() {
		return this.table;
	}
	
	int getCurrentIndex() {
		return this.currentIndex;
	}
	
	void startPlayerAt(final int i) {
		this.startPlayer(i);
	}
	
	void loadPlayerAt(final int i) {
		this.loadPlayer(i);
	}
	
	public void playerUpdate(final Player player, final String event, final Object data) {
		// The listener acts only when MemEngine.settings[2] is 2.
		if (MemEngine.settings[2] == 2) {
			if (event.equals(PlayerListener.END_OF_MEDIA)) {//track finished
				try {
					player.stop();
					this.nextTrack = MemEngine.randomRange(8, 10);//determines a next random track to play
					if (MemEngine.screen == 13 && !MemEngine.paused) {
						this.play(this.nextTrack);
					}
					else if (MemEngine.screen != 13 && !MemEngine.paused) {
						this.play(8); 
					}
				} catch (Exception e) {
				}
			}else if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)){
				try {
					player.stop();
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	/**
	 * Creates the players array and prefetches the tracks marked for preloading.
	 */
	public SoundManager() {
		this.preloadAll();
	}
}
