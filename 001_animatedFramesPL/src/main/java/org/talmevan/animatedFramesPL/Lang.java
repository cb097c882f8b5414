/*
 * Holds every player-facing message in English and Spanish as enum constants. get returns the
 * Spanish text only for a code equal to "es" ignoring case, and English for anything else, null
 * included. Strings use section-sign formatting codes for color and style, and some contain
 * String.format placeholders or end in ": " so that callers can append text.
 */
package org.talmevan.animatedFramesPL;

/**
 * Each constant passes its English text first and its Spanish text second, matching the
 * constructor's parameter order.
 */
public enum Lang {

    ONLY_PLAYERS("§cThis command can only be used by players!",
                 "§cEste comando solo puede ser usado por jugadores!"),
    NO_PERMISSION("§cYou don't have permission to use this command!",
                 "§cNo tienes permiso para usar este comando!"),

    SHOW_USAGE("§cUsage: /medias show <player/@selector> < file> [time] [position] [scale] [volume]",
               "§cUso: /medias show <jugador/@selector> <archivo> [tiempo] [posicion] [escala] [volumen]"),
    SHOW_USAGE_EXAMPLE("§7Example: /medias show @a 1.gif | /medias show @a 1.gif 10 center 1",
                       "§7Ejemplo: /medias show @a 1.gif | /medias show @a 1.gif 10 center 1"),
    SHOW_INVALID_TIME("§cTime must be a valid number (0 = infinite)",
                      "§cEl tiempo debe ser un numero valido (0 = infinito)"),
    SHOW_INVALID_POSITION("§cInvalid position. Use: center, topleft, topright, bottomleft, bottomright, topcenter, bottomcenter, leftcenter, rightcenter, fullscreen",
                         "§cPosicion invalida. Usa: center, topleft, topright, bottomleft, bottomright, topcenter, bottomcenter, leftcenter, rightcenter, fullscreen"),
    SHOW_INVALID_SCALE("§cScale must be between 0.05 and 10.0",
                       "§cLa escala debe estar entre 0.05 y 10.0"),
    SHOW_INVALID_VOLUME("§cVolume must be between 0 and 100",
                       "§cEl volumen debe estar entre 0 y 100"),
    /**
     * Ends in ": " so the unmatched selector can be appended directly; STOP_NO_TARGETS holds the
     * same text in both languages.
     */
    SHOW_NO_TARGETS("§cNo players found for: ",
                   "§cNo se encontraron jugadores para: "),
    /**
     * %s expects the file name and %d an integer player count, so String.format needs those
     * argument types in that order.
     */
    SHOW_SUCCESS("§aPlaying '%s' for %d player(s)",
                 "§aReproduciendo '%s' a %d jugador(es)"),
    SHOW_INFO_DURATION("§7  Duration: %s",
                       "§7  Duracion: %s"),
    SHOW_INFO_POSITION("§7  Position: %s",
                      "§7  Posicion: %s"),
    SHOW_INFO_SCALE("§7  Scale: %s",
                    "§7  Escala: %s"),
    /**
     * "%%" formats to a literal percent sign after the %d volume.
     */
    SHOW_INFO_VOLUME("§7  Volume: %d%%",
                     "§7  Volumen: %d%%"),
    SHOW_DURATION_INFINITE("infinite",
                          "infinito"),

    STOP_USAGE("§cUsage: /medias stop <player/@selector>",
               "§cUso: /medias stop <jugador/@selector>"),
    STOP_USAGE_EXAMPLE("§7Example: /medias stop @a",
                      "§7Ejemplo: /medias stop @a"),
    STOP_NO_TARGETS("§cNo players found for: ",
                   "§cNo se encontraron jugadores para: "),
    /**
     * %d takes the number of players that were sent a stop.
     */
    STOP_SUCCESS("§aMedia stopped for %d player(s)",
                "§aMedia detenida para %d jugador(es)"),

    LANG_USAGE("§cUsage: /medias lang <en|es>",
               "§cUso: /medias lang <en|es>"),
    LANG_INVALID("§cInvalid language. Available: en, es",
                "§cIdioma invalido. Disponibles: en, es"),
    /**
     * %s takes the new language code.
     */
    LANG_CHANGED("§aLanguage changed to: %s",
                "§aIdioma cambiado a: %s"),

    /**
     * Only a prefix; onPluginMessageReceived appends the client's error text after it.
     */
    CLIENT_ERROR("§cError playing media: ",
                "§cError reproduciendo media: "),

    HELP_HEADER("§6=== §lAnimatedFrames §6- Commands ===",
                "§6=== §lAnimatedFrames §6- Comandos ==="),
    /**
     * Holds two command lines in one string, separated by a newline, each with its own color
     * codes.
     */
    HELP_SHOW_CMD("§e/medias show §f<player/@selector> <server-file> [time] [position] [scale] [volume]\n§e/medias showlocal §f<player/@selector> <local-file> [time] [position] [scale] [volume]",
                 "§e/medias show §f<jugador/@selector> <archivo-servidor> [tiempo] [posicion] [escala] [volumen]\n§e/medias showlocal §f<jugador/@selector> <archivo-local> [tiempo] [posicion] [escala] [volumen]"),
    HELP_SHOW_DESC("§7  show transfers from the server; showlocal reads from each player's PC",
                  "§7  show transfiere del servidor; showlocal lee desde la PC de cada jugador"),
    HELP_SHOW_TIME("§7  Time: seconds (0 = infinite)",
                   "§7  Tiempo: segundos (0 = infinito)"),
    /**
     * The second line carries its own §7 prefix after the newline.
     */
    HELP_SHOW_POSITIONS("§7  Position: center, topleft, topright, bottomleft, bottomright,\n§7            topcenter, bottomcenter, leftcenter, rightcenter, §afullscreen",
                        "§7  Posicion: center, topleft, topright, bottomleft, bottomright,\n§7            topcenter, bottomcenter, leftcenter, rightcenter, §afullscreen"),
    HELP_SHOW_SCALE("§7  Scale: 1 = normal, 2 = double size, 0.5 = half",
                   "§7  Escala: 1 = normal, 2 = doble tamano, 0.5 = mitad"),
    HELP_STOP_CMD("§e/medias stop §f<player/@selector>",
               "§e/medias stop §f<jugador/@selector>"),
    HELP_STOP_DESC("§7  Stops playback",
                  "§7  Detiene la reproduccion"),
    HELP_LANG_CMD("§e/medias lang §f<en|es>",
               "§e/medias lang §f<en|es>"),
    HELP_LANG_DESC("§7  Changes the plugin language",
                  "§7  Cambia el idioma del plugin"),
    HELP_SELECTORS("§7Selectors: §f@a (all), @p (nearest), @r (random), @s (yourself)",
                  "§7Selectores: §f@a (todos), @p (cercano), @r (aleatorio), @s (tu)"),
    HELP_EXAMPLES("§7Examples:",
                  "§7Ejemplos:");

    /**
     * The only two texts per constant; supporting another language needs a new field, a
     * constructor argument and a branch in get.
     */
    private final String en;
    private final String es;

    Lang(String en, String es) {
        this.en = en;
        this.es = es;
    }

    /**
     * Returns the stored string with its placeholders untouched, and formatting is left to the
     * caller.
     */
    public String get(String lang) {
        return "es".equalsIgnoreCase(lang) ? es : en;
    }
}
