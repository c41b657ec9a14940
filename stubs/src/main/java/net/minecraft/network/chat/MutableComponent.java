// Stand-in for Minecraft 1.20.1: a text component; translations come from the lang files on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraftforge.fml.ModLoader;

public class MutableComponent implements Component {
  private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
  private static final Map<String, String> LANG = new HashMap<>();
  private static final Set<String> LOADED = new HashSet<>();
  private final String text, key;
  private final Object[] args;
  private final List<Component> siblings = new ArrayList<>();
  private Style style = Style.f_131099_;

  MutableComponent(String text, String key, Object... args) {
    this.text = text;
    this.key = key;
    this.args = args;
  }

  public MutableComponent m_7220_(Component sibling) {
    siblings.add(sibling);
    return this;
  }

  public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

  public MutableComponent m_130938_(UnaryOperator<Style> change) {
    style = change.apply(style);
    return this;
  }

  public MutableComponent m_130940_(ChatFormatting format) { return m_130938_(style -> style.m_131140_(format)); }

  public Style m_7383_() { return style; }

  public List<Component> m_7360_() { return siblings; }

  public String getString() {
    StringBuilder out = new StringBuilder(key == null ? text : translate());
    for (Component sibling : siblings) out.append(sibling.getString());
    return out.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
      && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
  }

  @Override
  public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

  /** Fills %s / %1$s with the arguments; a missing key shows the key. */
  private String translate() {
    Matcher m = ARG.matcher(lang(key));
    StringBuilder out = new StringBuilder();
    for (int next = 0; m.find(); ) {
      int i = m.group(2).equals("%") ? -1 : m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
      Object arg = i < 0 ? "%" : i < args.length ? args[i] : m.group();
      m.appendReplacement(out, Matcher.quoteReplacement(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
    }
    return m.appendTail(out).toString();
  }

  /** Loads assets/<ns>/lang/en_us.json for "minecraft" and each loaded mod, as mods appear. */
  private static synchronized String lang(String key) {
    List<String> spaces = new ArrayList<>(List.of("minecraft"));
    spaces.addAll(ModLoader.modIds());
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = MutableComponent.class.getClassLoader();
    // Each namespace is read once, and only its en_us file from the class path; the game loads the
    // chosen language over en_us from its resource packs.
    for (String space : spaces) if (LOADED.add(space)) try {
      for (URL url : Collections.list(loader.getResources("assets/" + space + "/lang/en_us.json")))
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
          JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> LANG.put(e.getKey(), e.getValue().getAsString()));
        }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return LANG.getOrDefault(key, key);
  }
}
