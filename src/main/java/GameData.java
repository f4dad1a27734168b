/**
 * Fixed game tables: three-entry tick counts, flight slots derived from them, and screen
 * coordinates for hands, table spots and seats.
 */
public final class GameData
{
	public static final int[] moveTicks = { 10, 8, 5 };
	public static final int[] cardWaitTicks = { 5, 4, 3 };
	/**
	 * Integer division, so each entry is 1 + floor(moveTicks / cardWaitTicks): 10/5 gives 3, 8/4
	 * gives 3, 5/3 gives 2.
	 */
	public static final int[] flightSlots = { 1 + moveTicks[0] / cardWaitTicks[0], 1 + moveTicks[1] / cardWaitTicks[1], 1 + moveTicks[2] / cardWaitTicks[2] };
	
	public static final int[] handY = { 234, 223 };
	public static final int[][] tablePositions = { { 20, 87 },  { 31, 79 }, { 73, 87 }, { 84, 79 }, { 126, 87 }, { 137, 79 }, { 20, 154 }, { 31, 146 }, { 73, 154 }, { 84, 146 }, { 126, 154 }, { 137, 146 } };
		
	/**
	 * Entry i holds i+1 x,y pairs, and from index 1 on, every entry's first pair is {88, 208}.
	 */
	public static final int[][][] seatPositions =
	{		
		{ 
			{ 0, 0 }
		},
		{ 
			{ 88, 208 }, { 93, 19 }
		},
		{ 
			{ 88, 208 }, { 70, 19 }, { 180, 19 }
		},
		{ 
			{ 88, 208 }, { 60, 15 }, { 120, 9 }, { 180, 15 }
		}
	};
	
}
