/*
 * Holds one AudioClip per URL: loadClips fetches each through the game's applet and plays it once,
 * and playNext plays the current clip and advances the index, wrapping to zero after the last.
 */
import java.applet.AudioClip;
import java.net.URL;

class SoundPlaylist {
	AudioClip[] clips;
	URL[] urls;
	int count;
	int index;

	SoundPlaylist(URL[] soundURLs) {
		urls=soundURLs;
		count=urls.length;
		index=0;
		clips=new AudioClip[soundURLs.length];
	}
	
	void loadClips() {		
		for(int i=0;i<count;i++) {
			clips[i]=SquidokuGame.applet.getAudioClip(urls[i]);
			if(clips[i]!=null) {
				clips[i].play();
			}
		}
	}

	void playNext() {
		if(clips[index]!=null) {
			clips[index++].play();
			if(index==count) {
				index=0;
			}
		}
	}
}
