package jp.valnovel.android.hsb.db;

/**
 * Local store of cached track ids and their URLs.
 */
public interface Database {
	public void saveTrack(String track_id, String track_url);
	
	public void loadTrack();
	
	public void deleteTrack(String track_id);
	
	public boolean trackExists(String track_id);
}
