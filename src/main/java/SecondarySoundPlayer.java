/**
 * The sound player for player kind 1 (GameSettings.getTimesPlayed()). It plays like SoundPlayer;
 * SoundManager only skips the follow-up sounds for it.
 */
public class SecondarySoundPlayer extends SoundPlayer {
}
