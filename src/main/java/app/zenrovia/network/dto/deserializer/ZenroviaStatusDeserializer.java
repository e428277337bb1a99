package app.zenrovia.network.dto.deserializer;

import app.zenrovia.network.dto.CategoryStats;
import app.zenrovia.network.dto.ZenroviaStatusDTO;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a ZenroviaStatusDTO from an object whose "overall" member holds the totals and whose numeric
 * keys "0" to "49" each hold one category's stats.
 */
public class ZenroviaStatusDeserializer implements JsonDeserializer<ZenroviaStatusDTO> {
    @Override
    public ZenroviaStatusDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException{
        ZenroviaStatusDTO result = new ZenroviaStatusDTO();
        JsonObject object = json.getAsJsonObject();
        JsonObject overall = object.getAsJsonObject("overall");
        result.setZenroviaStatus(overall.get("status").getAsString()); //status
        result.setAttendedEventCount(overall.get("attended").getAsInt()); //attended
        result.setAttendedCategoryCount(overall.get("categories").getAsInt()); //categories attended

        Map<Long, CategoryStats> categoryStatsMap = new HashMap<Long, CategoryStats>();
        long i = 0;
        long maxindex = 50; //hardcoded upper bound for category ids
        String key;
        // Only keys 0 to 49 are probed, so a category stored under key 50 or higher is silently
        // dropped; keys that are absent are skipped, which can leave the map empty.
        for (; i < maxindex; i++) {
            key = String.valueOf(i);
            if (object.has(key)) {
                JsonElement categoryStatsElement = object.get(key);
                CategoryStats categoryStats = context.deserialize(categoryStatsElement, CategoryStats.class);
                // The JSON key is the authority for the id and overwrites any id the category body
                // carried.
                categoryStats.setCategoryId(i); //in case it wasn't set explicitly, do it now
                categoryStatsMap.put(i, categoryStats);
            }
        }

        result.setCategoryStatus(categoryStatsMap);

        return result;
    }
}
