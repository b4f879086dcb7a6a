/*
 * Holds a song's data from the data file along with three flags that change at run time: favorite,
 * downloaded and playing. Only the alias and these flags have setters; the rest, including the
 * derived file name, stay as built.
 */
package com.rendabex.ahla.shealat2015.direct;

/**
 * One song of the list. Its file is named <identifier>.<lower-case extension of the URL>, the name
 * under which it is played and stored in <external storage>/<app_name>/.
 */
public class SongInfo {

	private String identifier;
	private String name;
	private String alias;
	private String url;
	private String fileName;
	private int position;
	private int audioResource;
	private boolean favorite;
	private boolean downloaded;
	private boolean playing;

	public SongInfo(String identifier, String name, String alias, String url, int position, int audioResource,
			boolean favorite) {
		this.identifier = identifier;
		this.name = name;
		this.alias = alias;
		this.url = url;
		// Takes what follows the last dot of the URL, lower-cased: a URL ending in /Song.MP3 with
		// identifier "7" gives "7.mp3"; a URL with no dot gives the identifier, a dot and the
		// whole lower-cased URL.
		this.fileName = identifier + "." + url.substring(url.lastIndexOf('.') + 1).toLowerCase();
		this.position = position;
		this.audioResource = audioResource;
		this.favorite = favorite;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPosition() {
		return position;
	}

	public int getAudioResource() {
		return audioResource;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
