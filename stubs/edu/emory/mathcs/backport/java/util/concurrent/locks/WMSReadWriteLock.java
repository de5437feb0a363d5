package edu.emory.mathcs.backport.java.util.concurrent.locks;

/*
 * Stand-in for a class of a locally changed backport-util-concurrent that no served jar holds:
 * the read/write lock type the server's maps are guarded with. Hands on to java.util.concurrent.
 */
public interface WMSReadWriteLock extends java.util.concurrent.locks.ReadWriteLock
{
}
