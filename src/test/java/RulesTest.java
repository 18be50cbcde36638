/*
 * Checks chapter 1's rules by playing parts of it with Chapter's moves. It reads the canvas's
 * per-character arrays, indexed 0 to 2, for lives, positions, states and carried items. Each test
 * starts from an empty store and a new game. Tests that reach a later obstacle first clear the
 * earlier ones in the order finish uses: enemy, rising block, brick, then switch.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that play (J8) rests on, in chapter 1. */
public class RulesTest
{
	@Before
	public void start()
	{
		Phone.startClean();
		Chapter.newGame();
	}

	@Test
	public void enemiesAndTrapsTakeALifeThenNoneDuringTheTicksOfSafety()
	{
		Phone.waitFor(() ->
		{
			// The first character keeps closing to within 12 of the enemy, allowing 200 ms for a
			// hit to land, until it has lost a life.
			Chapter.approachEnemy(0, 12);
			Phone.pause(200);
			return Chapter.lives(0) < 3;
		}, 8000);
		Chapter.beatEnemy();
		Chapter.raiseBlock(2);
		Chapter.strikeBrick(2);
		Chapter.control(1);
		// With the way cleared, the second character walks right into the trap until its lives
		// read 2.
		Phone.hold(Phone.RIGHT, () -> Chapter.lives(1) == 2);
		// Pressed on into the trap, the character is hurt every tick; the next life goes only when
		// the ticks of safety, counted by hurtTimers, have run out.
		int[] safeTicks = {0};
		Phone.hold(Phone.RIGHT, () ->
		{
			if (Chapter.lives(1) == 2)
			{
				safeTicks[0] = Math.max(safeTicks[0], Phone.at("hurtTimers", 1));
			}
			return Chapter.lives(1) == 1;
		});
		// The counter is sampled only while 2 lives remain, so the maximum is the safety left
		// after the first hurt.
		assertTrue(safeTicks[0] > 20);
	}

	@Test
	public void pickupGoesOnlyToItsOwnCharacter()
	{
		// Characters 2 and 1 pass x 140 without taking the pickup; it stays at x 112 and neither
		// carries item 0.
		for (int player : new int[] {2, 1})
		{
			Chapter.control(player);
			Phone.hold(Phone.RIGHT, () -> Chapter.x(player) >= 140);
			assertFalse(Chapter.carries(player, 0));
			assertEquals(112, Phone.at("pickupX", 0));
		}
		Chapter.control(0);
		// Only the first character takes it, and the pickup's x becomes -100.
		Phone.hold(Phone.RIGHT, () -> Chapter.carries(0, 0));
		assertEquals(-100, Phone.at("pickupX", 0));
	}

	@Test
	public void magnetCarriesTheFirstCharacterOverThePitWhereOthersFall()
	{
		Phone.hold(Phone.RIGHT, () -> Chapter.carries(0, 0));
		// '0' uses the carried item 0, which leaves the slots and moves magnetTimer off -100.
		Phone.press('0');
		assertFalse(Chapter.carries(0, 0));
		assertNotEquals(-100, Phone.intOf(Phone.canvas(), "magnetTimer"));
		// Walking left to x 40 or less and waiting 300 ms, the first character has no fall
		// counted.
		Phone.hold(Phone.LEFT, () -> Chapter.x(0) <= 40);
		Phone.pause(300);
		assertEquals(0, Phone.at("fallCounts", 0));
		Chapter.control(1);
		// The second character walking left reaches state 7 with 0 lives, and control passes to
		// character 2.
		Phone.hold(Phone.LEFT, () -> Phone.at("playerState", 1) == 7);
		assertEquals(0, Chapter.lives(1));
		assertEquals(2, Phone.intOf(Phone.canvas(), "activePlayer"));
	}

	@Test
	public void keyOpensItsDoorOnlyAtTheLock()
	{
		Chapter.fetchKey();
		// Away from the lock, '7' and '0' leave the key carried and doorState at 0.
		Phone.press('7');
		Phone.press('0');
		assertTrue(Chapter.carries(0, 6));
		assertEquals(0, Phone.at("doorState", 0));
		Chapter.beatEnemy();
		Chapter.raiseBlock(2);
		Chapter.strikeBrick(2);
		Chapter.toSwitch();
		Phone.press('9');
		// At the lock, openDoor uses the key up, and the first character walks on to x 470.
		Chapter.openDoor();
		assertFalse(Chapter.carries(0, 6));
		Phone.hold(Phone.RIGHT, () -> Chapter.x(0) >= 470);
	}

	@Test
	public void keyStaysOnTheLedgeWhileTheSlotsAreFull()
	{
		// Filling character 0's slots with item 3 leaves no free slot, so after passing x 224 the
		// key is still at x 200.
		Arrays.fill(((int[][]) Phone.get(Phone.canvas(), "hudSlots"))[0], 3);
		Chapter.climb(0);
		Phone.hold(Phone.RIGHT, () -> Chapter.x(0) >= 224);
		assertFalse(Chapter.carries(0, 6));
		assertEquals(200, Phone.at("keyX", 0));
	}

	@Test
	public void switchOpensItsTrapOnlyWhenACharacterStandsOnIt()
	{
		// '9' at the chapter's start, away from the switch, leaves trapState at 1.
		Phone.press('9');
		Phone.pause(300);
		assertEquals(1, Phone.at("trapState", 0));
		Chapter.beatEnemy();
		Chapter.raiseBlock(2);
		Chapter.strikeBrick(2);
		Chapter.toSwitch();
		int lives = Chapter.lives(2);
		// On the switch, '9' sets the trap to 0, and the third character crosses to x 420 without
		// losing a life.
		Phone.press('9');
		Phone.waitFor(() -> Phone.at("trapState", 0) == 0, 2000);
		Phone.hold(Phone.RIGHT, () -> Chapter.x(2) >= 420);
		assertEquals(lives, Chapter.lives(2));
	}

	@Test
	public void risingBlockRisesWhenTouchedAndOnlyTheThirdCharacterBreaksTheBrick()
	{
		Chapter.beatEnemy();
		// The second character raises the block, but its strike leaves brickBroken at 0; the third
		// character's strike breaks it within a second.
		Chapter.raiseBlock(1);
		Chapter.strikeBrick(1);
		Phone.pause(300);
		assertEquals(0, Phone.at("brickBroken", 0));
		Chapter.strikeBrick(2);
		Phone.waitFor(() -> Phone.at("brickBroken", 0) == 1, 1000);
	}

	@Test
	public void thirdCharacterLiftsCarriesAndDropsASpring()
	{
		Chapter.control(2);
		Phone.hold(Phone.RIGHT, () -> Chapter.x(2) >= 268);
		// At x 268 '8' lifts the spring into heldItemIndex 0. After the character carries it left
		// to x 200, '2' drops it, and it rests at y 320 at or left of 200.
		Phone.press('8');
		assertEquals(0, Phone.intOf(Phone.canvas(), "heldItemIndex"));
		Phone.hold(Phone.LEFT, () -> Chapter.x(2) <= 200);
		Phone.press('2');
		assertEquals(-1, Phone.intOf(Phone.canvas(), "heldItemIndex"));
		assertTrue(Phone.at("springX", 0) <= 200);
		assertEquals(320, Phone.at("springY", 0));
	}

	@Test
	public void secondCharacterCrouchedBlocksBulletsItFaces()
	{
		// On the ledge the second character first drops to 2 lives. It then turns to facingDir 1
		// and presses '8', and 1.5 s later it has lost no more.
		Chapter.climb(1);
		Chapter.walkInto(1, 270, 300);
		Phone.waitFor(() -> Chapter.lives(1) == 2, 2000);
		Phone.hold(Phone.LEFT, () -> Phone.at("facingDir", 1) == 1);
		Phone.press('8');
		Phone.pause(1500);
		assertEquals(2, Chapter.lives(1));
	}

	@Test
	public void secondCharacterCrouchedHoldsOffAnEnemyItFaces()
	{
		// Right of the enemy's beat, which the spring ends at 252, facing it crouched; an enemy met on
		// the way there can push the character out of its reach, and then it goes back.
		Phone.waitFor(() ->
		{
			// The character is placed again whenever it is outside x 256 to 274 or not in state 2,
			// the state that '8' is expected to leave it in.
			if (Chapter.x(1) < 256 || Chapter.x(1) > 274 || Phone.at("playerState", 1) != 2)
			{
				Chapter.walkInto(1, 262, 274);
				Phone.hold(Phone.LEFT, () -> Phone.at("facingDir", 1) == 1);
				Phone.press('8');
			}
			// The enemy counts as held off once its x is no more than 23 left of the character, or
			// anywhere to its right.
			return Phone.at("enemyPosX", 0) >= Chapter.x(1) - 23;
		}, 8000);
		int lives = Chapter.lives(1);
		Phone.pause(1000);
		assertEquals(lives, Chapter.lives(1));
		assertTrue(Phone.at("enemyPosX", 0) >= Chapter.x(1) - 23);
	}
}
