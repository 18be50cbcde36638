/**
 * Plays the chapter layout shipped in the resources with the phone's keys: a corridor from the start
 * past the enemy, the rising block, the brick, the trap and the door to the exit, and a ladder up to
 * the ledge with the door's key and the shooter.
 */
final class Chapter
{
	/** From the main menu, «Новая игра» through both story sections into chapter 1. */
	static void newGame()
	{
		Phone.skipSplash();
		// One press takes the menu's chosen item, and one more leaves each of the two story
		// sections.
		for (int i = 0; i < 3; i++)
		{
			Phone.press('5');
		}
		waitForPlay();
	}

	static void waitForPlay()
	{
		// screenState 1 is play. Loading a chapter takes time, so this waits rather than checks
		// once.
		Phone.waitFor(() -> Phone.intOf(Phone.canvas(), "screenState") == 1, 5000);
	}

	static int x(int player)
	{
		return Phone.at("playerX", player);
	}

	static int y(int player)
	{
		return Phone.at("playerY", player);
	}

	static int lives(int player)
	{
		return Phone.at("lifeCount", player);
	}

	/** Passes control on with '5' until the player is the active one. */
	static void control(int player)
	{
		Phone.waitFor(() ->
		{
			if (Phone.intOf(Phone.canvas(), "activePlayer") == player)
			{
				return true;
			}
			// Each press hands control to the next character in the order 0, 1, 2, 0, so at most
			// two presses are needed.
			Phone.press('5');
			return false;
		}, 5000);
	}

	static boolean carries(int player, int item)
	{
		for (int slot : ((int[][]) Phone.get(Phone.canvas(), "hudSlots"))[player])
		{
			if (slot == item)
			{
				return true;
			}
		}
		return false;
	}

	/** The character walks until it stands between two places, turning back where it went past. */
	static void walkInto(int player, int from, int to)
	{
		control(player);
		// A character can slide past the edge it was walked to, so this repeats until it stands
		// inside the range.
		Phone.waitFor(() ->
		{
			if (x(player) < from)
			{
				Phone.hold(Phone.RIGHT, () -> x(player) >= from);
			}
			else if (x(player) > to)
			{
				Phone.hold(Phone.LEFT, () -> x(player) <= to);
			}
			return x(player) >= from && x(player) <= to;
		}, 8000);
	}

	/**
	 * The third character walks right up to the enemy, close enough to stay in reach when a hit
	 * pushes it back, and strikes it until it is beaten.
	 */
	static void beatEnemy()
	{
		control(2);
		Phone.waitFor(() ->
		{
			approachEnemy(2, 8);
			// '3' when the character stands left of or level with the enemy, '1' when it is right
			// of it.
			Phone.press(x(2) <= Phone.at("enemyPosX", 0) ? '3' : '1');
			return Phone.at("enemyState", 0) == 2;
		}, 8000);
	}

	/** The active character walks toward the patrolling enemy until it is that near. */
	static void approachEnemy(int player, int distance)
	{
		int enemy = Phone.at("enemyPosX", 0);
		// The direction is chosen once, from where the enemy stands at the start.
		Phone.hold(x(player) < enemy ? Phone.RIGHT : Phone.LEFT, () -> Math.abs(x(player) - Phone.at("enemyPosX", 0)) <= distance);
	}

	/** The character pushes into the rising block until it has risen. */
	static void raiseBlock(int player)
	{
		control(player);
		Phone.hold(Phone.RIGHT, () -> Phone.at("riseOffsets", 0) >= 48);
	}

	/** The character walks up to the brick and strikes it. */
	static void strikeBrick(int player)
	{
		control(player);
		Phone.hold(Phone.RIGHT, () -> x(player) >= 300);
		Phone.press('3');
	}

	/** The third character walks on to the trap's switch. */
	static void toSwitch()
	{
		walkInto(2, 342, 368);
	}

	/** The character walks to the ladder and climbs it up to the ledge. */
	static void climb(int player)
	{
		walkInto(player, 146, 186);
		Phone.hold('2', () -> y(player) <= 240);
	}

	/** The first character climbs the ladder, takes the key from the ledge and climbs down again. */
	static void fetchKey()
	{
		climb(0);
		Phone.hold(Phone.RIGHT, () -> carries(0, 6));
		walkInto(0, 146, 186);
		// y 320 is the floor and y 240 or less the ledge, as the keys test shows.
		Phone.hold('8', () -> y(0) == 320);
	}

	/** The first character walks to the lock and uses the key on it. */
	static void openDoor()
	{
		walkInto(0, 426, 438);
		Phone.waitFor(() ->
		{
			Phone.press('7');
			Phone.press('0');
			return Phone.at("doorState", 0) != 0;
		}, 5000);
	}

	/** Plays the chapter past every obstacle until all three characters stand on the exit. */
	static void finish()
	{
		beatEnemy();
		raiseBlock(2);
		strikeBrick(2);
		// The brick must be broken before the third character can go on to the switch.
		Phone.waitFor(() -> Phone.at("brickBroken", 0) == 1, 2000);
		toSwitch();
		Phone.press('9');
		Phone.waitFor(() -> Phone.at("trapState", 0) == 0, 2000);
		fetchKey();
		openDoor();
		for (int player = 0; player < 3; player++)
		{
			control(player);
			// The lambda needs an effectively final copy of the loop variable.
			int walker = player;
			// x 470 or more counts as standing on the exit.
			Phone.hold(Phone.RIGHT, () -> x(walker) >= 470);
		}
	}
}
