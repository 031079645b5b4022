/*
 * Mutable state of one particle: birth time in ms, straight-line start and end points, and whether
 * ParticleSystem draws it.
 */
package com.synotix.blobrain;

public class Particle
{
	public long birth;
	public int startX, startY, endX, endY;
	public boolean alive;
}
