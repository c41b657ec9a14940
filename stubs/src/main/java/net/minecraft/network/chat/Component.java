// Stand-in for Minecraft 1.20.1: chat text components (literal or translatable, with siblings).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public interface Component {
  String getString();

  Style m_7383_();

  List<Component> m_7360_();

  static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }

  static MutableComponent m_237119_() { return m_237113_(""); }

  static MutableComponent m_237115_(String key) { return new MutableComponent(null, key); }

  static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

  class Serializer {
    /** Reads JSON text: a string, an array, or {text | translate (+with), extra}. */
    public static MutableComponent m_130691_(JsonElement json) {
      if (json == null || json.isJsonNull()) return null;
      if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
      MutableComponent result = null;
      if (json.isJsonArray()) {
        for (JsonElement part : json.getAsJsonArray())
          if (result == null) result = m_130691_(part); else result.m_7220_(m_130691_(part));
        return result;
      }
      JsonObject object = json.getAsJsonObject();
      List<Object> args = new ArrayList<>();
      if (object.has("with")) object.getAsJsonArray("with").forEach(arg -> args.add(m_130691_(arg)));
      // Style keys such as color or clickEvent are ignored here, while the real serializer reads
      // them.
      result = object.has("text") ? m_237113_(object.get("text").getAsString()) : m_237110_(object.get("translate").getAsString(), args.toArray());
      if (object.has("extra")) for (JsonElement part : object.getAsJsonArray("extra")) result.m_7220_(m_130691_(part));
      return result;
    }
  }
}
