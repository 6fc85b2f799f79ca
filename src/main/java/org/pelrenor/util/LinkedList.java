package org.pelrenor.util;

/**
 * The doubly linked list that PriorityQueue keeps at each level and the client connection uses
 * for its waiting sessions. It is serializable along with the queue that holds it.
 */
public class LinkedList extends java.util.LinkedList
{
}
