package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * How the player gets its tracks; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType
{
	STREAM
}
