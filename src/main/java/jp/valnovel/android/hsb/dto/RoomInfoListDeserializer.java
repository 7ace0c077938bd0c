/*
 * Gson deserializer that turns a JSON object keyed by arbitrary names into a RoomInfoList. The
 * keys are discarded, and each value becomes one RoomInfo.
 */
package jp.valnovel.android.hsb.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomInfoListDeserializer implements JsonDeserializer<RoomInfoList> {
	@Override
	public RoomInfoList deserialize(JsonElement json, Type arg1,
			JsonDeserializationContext context) throws JsonParseException {
		// Throws if the element is not a JSON object, for example a JSON array.
		JsonObject jsonObject = json.getAsJsonObject();
		List<RoomInfo> roomList = new ArrayList<RoomInfo>();
		// The list follows the entry order of the JSON object, and an empty object gives an empty
		// list.
		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
			RoomInfo map = context.deserialize(entry.getValue(),
					RoomInfo.class);
			roomList.add(map);
		}
		return new RoomInfoList(roomList);
	}
}
