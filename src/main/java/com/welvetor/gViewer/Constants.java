package com.welvetor.gViewer;

public class Constants {
	
	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private Constants() {}
	
	/**
	 * The package name plus a dot namespaces every extra name, e.g.
	 * "com.welvetor.gViewer.puzzleSourceId".
	 */
	private static final String PREFIX = Constants.class.getPackage().getName() + ".";
	
	public static final String IMPORTED_PUZZLES_FOLDER = "Imported Puzzles";

	public static final boolean LOG_V = true;
	
	/** 
	 * Intent Extra name for ID of stored PuzzleSource 
	 */
	public static final String EXTRA_PUZZLE_SOURCE_ID = PREFIX + "puzzleSourceId";

	/** 
	 * Intent Extra name for puzzle number 
	 */
	public static final String EXTRA_PUZZLE_NUMBER = PREFIX + "puzzleNumber";

	/** 
	 * Intent Extra name for the start flag.
	 */
	public static final String EXTRA_START_PUZZLE = PREFIX + "start";
	
	/**
	 * Intent Extra name for an error title.
	 */
	public static final String EXTRA_ERROR_TITLE = PREFIX + "errorTitle";
	
	/**
	 * Intent Extra name for an error message.
	 */
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "errorMessage";

	/**
	 * Intent Extra name for an error exception.
	 */
	public static final String EXTRA_ERROR_THROWABLE = PREFIX + "errorException";

	public static final String EXTRA_FOLDER_ID = PREFIX + "folderId";

	public static final String EXTRA_PUZZLE_URI = PREFIX + "puzzleUri";
}
