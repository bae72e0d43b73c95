// Stand-in of NoCheatPlus's CheckType: the checks a player can be exempted from.
package fr.neatmonster.nocheatplus.checks;

public enum CheckType {
	BLOCKBREAK
}
