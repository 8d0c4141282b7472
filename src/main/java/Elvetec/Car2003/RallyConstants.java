/*
 * Holds the game's shared fixed data as interface constants: Spanish text for menus, race
 * messages, headings, option labels, help and the name prompt, then byte codes for states, keys,
 * options and modes, and numeric sizes, limits and tables. Any class that implements the interface
 * can use these names unqualified. Each field is implicitly public, static and final, so the
 * primitive and String values set from constant expressions are compile-time constants, copied
 * into the code that reads them.
 */
package Elvetec.Car2003;

public interface RallyConstants {
  public static final String[] menuButtons = {
    "Volver",
    "Ok",
    "Borrar",
    "Salir",
    "Selección"
  };

  public static final String driverName = "Carlos Sainz";
  /**
   * Ten messages; "Resultados Tramo " and "Tramo " end with a space so that text appended to them
   * stays separated.
   */
  public static final String[] raceMessages = {
    "¡adelante!",
    "final de tramo",
    "tiempo agotado",
    "seguir",
    "nueva partida",
    "Clasificación Rally",
    "eliminado",
    "Resultados Tramo ",
    "Tramo ",
    "¡preparado!"
  };

  public static final String[] menuHeadings = {
    "Nombre",
    "Nombres",
    "Instrucciones",
    "Opciones",
    "Records",
    "Nuevo Record"
  };

  public static final String[] optionLabels = {
    "Sonido",
    "Vibracion"
  };

  /**
   * Sections are split by blank lines ("\n\n") and each control sits on its own line.
   */
  public static final String controlsHelp =
    "CONTROLES:\n" +
    "'4' izquierda\n" +
    "'6' derecha\n" +
    "'5' freno\n" +
    "el acelerador es automático.\n\n" +
    "COMO JUGAR:\n" +
    "Completa cada tramo dentro del tiempo máximo permitido. Cuidado con los saltos y estrechamientos.\n\n" +
    "MODO 2 JUGADORES:\n" +
    "Ambos jugadores corren cada tramo por turnos.";

  public static final String namePrompt = "¿Nombre? ";
  /**
   * Entry order matches the mode codes below: modeSinglePlayer 0 is "1 Jugador", up to modeOptions
   * 4 at "Opciones", so any of those five codes can index this array directly.
   */
  public static final String[] mainMenuItems = {
    "1 Jugador",
    "2 Jugadores",
    "Instrucciones",
    "Records",
    "Opciones"
  };

  /**
   * Seven labels; the first three end with a space, like the stage messages, so appended text
   * stays apart.
   */
  public static final String[] playerLabels = {
    "1 ",
    "2 ",
    "3 ",
    " --- ",
    "###",
    "Pl1",
    "Pl2"
  };

  public static final int[] rallyColors = {-65536, -14655233};
  /**
   * Eight distinct state codes, numbered 0 through 7 with no gaps.
   */
  public static final byte stateIdle = 0;
  public static final byte stateRacing = 1;
  public static final byte stateFinished = 2;
  public static final byte statePaused = 3;
  public static final byte stateCrashed = 4;
  public static final byte stateRetired = 5;
  public static final byte stateWon = 6;
  public static final byte stateOver = 7;

  /**
   * screenCenterX, screenCenterY and horizonY all hold 128.
   */
  public static final short screenCenterX = 128;
  public static final short screenCenterY = 128;
  public static final byte tileSize = 16;
  public static final byte lineSpacing = 12;
  public static final short horizonY = (short)128;
  public static final short carWidth = (short)96;
  public static final short roadPadding = 32;
  public static final byte lastRowIndex = 31;
  /**
   * Key codes are distinct but not consecutive: 0, 1, 3, 4 and 7.
   */
  public static final byte keyLeft = 0;
  public static final byte keyRight = 1;
  public static final byte keyBrake = 7;
  public static final byte keySelect = 3;
  public static final byte keyConfirm = 4;
  public static final byte highestRowIndex = 30;
  public static final byte fontSize = 5;
  public static final byte fontHeight = 6;
  public static final byte sceneTopRow = 27;
  public static final byte sceneBottomRow = 28;
  public static final byte screenTopRow = 29;
  public static final int gaugeHeight = 16;
  public static final short maxDistance = (short)256;
  public static final short maxSpeed = (short)64;
  public static final byte optionExit = 0;
  public static final byte optionVibration = 1;
  public static final byte optionSound = 2;
  public static final int screenWidth = 168;
  public static final int rowHeight = 24;
  public static final short mapWidth = (short)256;
  public static final short mapHeight = (short)166;
  public static final short horizonRow = (short)92;
  public static final int borderWidth = 4;
  public static final int borderHeight = 4;
  public static final byte stepSize = 2;
  public static final byte shadowOffset = 8;
  public static final int hudHeight = 32;
  public static final int hudWidth = 32;
  public static final byte markerSize = 16;
  public static final byte barWidth = 32;
  public static final short timeLimitSeconds = (short)10;
  public static final short stageCount = (short)6;
  public static final short turnCount = (short)5;
  public static final short colorSky = (short)17408;
  public static final short colorRoad = (short)5120;
  public static final byte maxPlayers = 4;
  public static final byte textRowCount = 14;
  public static final short trackLength = (short)270;
  public static final byte pitWidth = 16;
  public static final byte pitHeight = 8;
  public static final byte sparkSize = 16;
  public static final byte finishLine = 39;
  /**
   * Eight mode codes, 0 through 7; only codes 0 to 4 have an entry in mainMenuItems.
   */
  public static final byte modeSinglePlayer = 0;
  public static final byte modeTwoPlayer = 1;
  public static final byte modeInstructions = 2;
  public static final byte modeRecords = 3;
  public static final byte modeOptions = 4;
  public static final byte modeExtra = 5;
  public static final byte modeSpare = 6;
  public static final byte modeLast = 7;
  /**
   * Each mask is its companion flag shifted left by 16 bits: 768 × 65536 = 50331648 and 5376 ×
   * 65536 = 352321536.
   */
  public static final long colorMaskA = 50331648L;
  public static final long flagLow = 768L;
  public static final long colorMaskB = 352321536L;
  public static final long flagHigh = 5376L;
  public static final byte zeroOffset = 0;
  /**
   * Holds six values, the same count as stageCount.
   */
  public static final short[] stageTimes = new short[] {15, 4, 58, 12, 20, 10};
  public static final byte rowLimit = 70;
  /**
   * Four rows of four ints; rows one and two share a first value, as do rows three and four, and
   * rows two and four differ only in that first value.
   */
  public static final int[][] statusBoxes = new int[][] {{-16449788, 60, 34, 60}, {-16449788, 120, 4, 80}, {-64508, 100, 14, 34}, {-64508, 120, 4, 80}};
}
