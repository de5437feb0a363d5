package edu.emory.mathcs.backport.java.util.concurrent.locks;

/*
 * Stand-in for a class of a locally changed backport-util-concurrent that no served jar holds:
 * a reentrant read/write lock, done by java.util.concurrent's.
 */
public class WMSReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock implements WMSReadWriteLock
{
}
