/*
 * Keeps a play queue for audio content: the item playing now, the items still to come and the
 * items already played. It also holds three source lists from which the upcoming queue is rebuilt
 * when shuffle is switched or on restart: sequence from load, prepended from insertNext and
 * pushFront, and appended from appendAll and appendItem. Every public method takes one shared
 * lock, so calls from several threads are serialised. Methods that call one another under that
 * lock rely on Java monitors being reentrant. next, previous and skipForward move items between
 * queue, current and history and leave the source lists as they are.
 */
package com.zennolor.ap.hebd.ford.cache;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Random;

public class PlaybackQueue
{
    /**
     * Static, so one monitor guards every PlaybackQueue in the process, not just this instance.
     */
    private static final Object lock = new Object();

    private AudioContent current = null;
    private boolean shuffled = false;
    private LinkedList<AudioContent> queue = new LinkedList<AudioContent>();
    private LinkedList<AudioContent> sequence = new LinkedList<AudioContent>();
    private LinkedList<AudioContent> prepended = new LinkedList<AudioContent>();
    private LinkedList<AudioContent> appended = new LinkedList<AudioContent>();
    private LinkedList<AudioContent> history = new LinkedList<AudioContent>();

    /**
     * Rebuilds the upcoming queue from the source lists rather than from the existing queue, so
     * items already in history come back into it. Prepended items keep their order at the front.
     * Current is removed once from the first list that holds it, checked in the order sequence,
     * appended, prepended. Everything else is shuffled together. Example: prepended [P], sequence
     * [A,B], appended [C] with current B gives P, then A and C in random order.
     */
    private void buildShuffledQueue()
    {
        queue.clear();

        LinkedList<AudioContent> s = new LinkedList<AudioContent>();
        // LinkedList.clone gives a shallow copy, so removing current from it leaves prepended
        // itself untouched.
        LinkedList<AudioContent> p = (LinkedList<AudioContent>) AppUtils.castTo(prepended.clone());

        if(sequence.contains(current)) {
            LinkedList<AudioContent> sc = (LinkedList<AudioContent>) AppUtils.castTo(sequence.clone());
            sc.remove(current);
            s.addAll(sc);
            s.addAll(appended);
        }
        else if(appended.contains(current)) {
            LinkedList<AudioContent> ac = (LinkedList<AudioContent>) AppUtils.castTo(appended.clone());
            ac.remove(current);
            s.addAll(sequence);
            s.addAll(ac);
        }
        else {
            if(prepended.contains(current)) {
                p.remove(current);
            }
            s.addAll(sequence);
            s.addAll(appended);
        }

        queue.addAll(p);               // prepended items are never shuffled
        queue.addAll(shuffledCopy(s));
    }

    /**
     * Concatenates prepended, sequence and appended in that order and drops every element equal to
     * current, including duplicates; with current null nothing is dropped.
     */
    private void buildOrderedQueue()
    {
        queue.clear();

        LinkedList<AudioContent> a = new LinkedList<AudioContent>();
        a.addAll(prepended);
        a.addAll(sequence);
        a.addAll(appended);

        for(AudioContent c : a) {
            if(!c.equals(current)) {
                queue.add(c);
            }
        }
    }

    /**
     * Takes a uniformly random remaining element each round until the working copy is empty,
     * leaving input unchanged; each call seeds a new Random.
     */
    private Collection<AudioContent> shuffledCopy(Collection<AudioContent> input)
    {
        LinkedList<AudioContent> in = new LinkedList<AudioContent>();
        in.addAll(input);

        LinkedList<AudioContent> out = new LinkedList<AudioContent>();

        Random rand = new Random();

        while(in.size() > 0) {
            out.add(in.remove(rand.nextInt(in.size())));
        }

        return out;
    }

    public int indexOf(AudioContent content)
    {
        synchronized(lock) {
            return queue.indexOf(content);
        }
    }

    /**
     * Positions at or past the end are ignored. The item leaves the queue and the first equal
     * entry leaves each source list, so a later rebuild does not bring it back; current and
     * history are unchanged.
     */
    public void removeAt(int position)
    {
        synchronized(lock) {
            if(position >= queue.size()) {
                return;
            }

            AudioContent content = queue.remove(position);

            if(sequence.contains(content)) {
                sequence.remove(content);
            }

            if(prepended.contains(content)) {
                prepended.remove(content);
            }

            if(appended.contains(content)) {
                appended.remove(content);
            }
        }
    }

    /**
     * Removes the first queued item equal to content, as removeAt does; one not queued is ignored.
     */
    public void removeItem(AudioContent content)
    {
        synchronized(lock) {
            int position = queue.indexOf(content);
            if(position >= 0) {
                removeAt(position);
            }
        }
    }

    /**
     * Each entry removes at most one queued occurrence, found by equality; entries not queued are
     * skipped.
     */
    public void removeAll(Collection<AudioContent> items)
    {
        synchronized(lock) {
            for(AudioContent c : items) {
                removeItem(c);
            }
        }
    }

    /**
     * With every source list empty the items are loaded instead, so the first one becomes current.
     * Otherwise they go ahead of everything in both prepended and queue. In shuffle mode only this
     * batch is shuffled, and it still plays before the rest.
     */
    public void insertNext(Collection<AudioContent> items)
    {
        synchronized(lock) {
            if(sequence.size() == 0 && prepended.size() == 0 && appended.size() == 0) {
                load(items, 0);
                return;
            }

            prepended.addAll(0, items);

            queue.addAll(0, shuffled ? shuffledCopy(items) : items);
        }
    }

    /**
     * Clears all state, then adds every item to sequence and splits the items by position.
     * Example: [A,B,C,D] with position 1 gives history [A], current B, queue [C,D]. A position
     * past the end leaves current null. In shuffle mode the queue is then rebuilt from the source
     * lists, so A rejoins it.
     */
    public void load(Collection<AudioContent> items, int position)
    {
        synchronized(lock) {
            clear();

            int count = 0;
            for(AudioContent c : items) {
                sequence.add(c);

                if(count < position) {
                    history.add(c);
                }
                else if(count == position) {
                    current = c;
                }
                else if(count > position) {
                    queue.add(c);
                }

                ++count;
            }

            if(shuffled) {
                buildShuffledQueue();
            }
        }
    }

    /**
     * An index at or beyond the size yields null instead of an exception.
     */
    public AudioContent itemAt(int index)
    {
        synchronized(lock) {
            if(index >= queue.size()) {
                return null;
            }

            return queue.get(index);
        }
    }

    /**
     * When nothing is current, the item is taken straight back off the queue as current but stays
     * in prepended.
     */
    public void pushFront(AudioContent item)
    {
        synchronized(lock) {
            prepended.addFirst(item);
            queue.addFirst(item);

            if(current == null) {
                current = queue.pollFirst();
            }
        }
    }

    /**
     * Same empty-state rule as insertNext, but the batch goes to the end, shuffled on its own in
     * shuffle mode.
     */
    public void appendAll(Collection<AudioContent> items)
    {
        synchronized(lock) {
            if(sequence.size() == 0 && prepended.size() == 0 && appended.size() == 0) {
                load(items, 0);
                return;
            }

            appended.addAll(items);

            queue.addAll(shuffled ? shuffledCopy(items) : items);
        }
    }

    public int queueSize()
    {
        synchronized(lock) {
            return queue.size();
        }
    }

    /**
     * count is how many queued items to pass over; current and the skipped items go to history.
     * Example: queue [A,B,C] with count 2 puts A and B in history and makes C current; count 3 or
     * more changes nothing.
     */
    public void skipForward(int count)
    {
        synchronized(lock) {
            if(count >= queue.size()) {
                return;
            }

            history.add(current);

            for(int i = 0; i < count; ++i) {
                AudioContent c = queue.pollFirst();
                history.add(c);
            }

            current = queue.pollFirst();
        }
    }

    public void appendItem(AudioContent item)
    {
        synchronized(lock) {
            appended.add(item);

            queue.add(item);

            if(current == null) {
                current = queue.pollFirst();
            }
        }
    }

    /**
     * A shallow copy, so changes the caller makes to the returned list do not reach the queue.
     */
    public LinkedList<AudioContent> snapshot()
    {
        synchronized(lock) {
            return (LinkedList<AudioContent>) AppUtils.castTo(queue.clone());
        }
    }

    /**
     * An empty queue leaves everything as is, so the last item stays current.
     */
    public void next()
    {
        synchronized(lock) {
            if(queue.size() == 0) {
                return;
            }

            history.add(current);

            current = queue.pollFirst();
        }
    }

    /**
     * Undoes next: current goes back to the front of the queue and the most recent history entry
     * becomes current.
     */
    public void previous()
    {
        synchronized(lock) {
            if(history.size() == 0) {
                return;
            }

            queue.addFirst(current);

            current = history.pollLast();
        }
    }

    public boolean hasPrevious()
    {
        synchronized(lock) {
            return (history.size() > 0);
        }
    }

    public AudioContent getCurrent()
    {
        synchronized(lock) {
            return current;
        }
    }

    public void clear()
    {
        synchronized(lock) {
            queue.clear();
            sequence.clear();
            appended.clear();
            prepended.clear();
            history.clear();
            current = null;
        }
    }

    /**
     * Drops prepended items and refills the queue with sequence, then appended, each shuffled
     * separately in shuffle mode. The first item then becomes current. History is kept. With both
     * lists empty, current is left as it was.
     */
    public void restart()
    {
        synchronized(lock) {
            queue.clear();
            prepended.clear();

            if(shuffled) {
                queue.addAll(shuffledCopy(sequence));
                queue.addAll(shuffledCopy(appended));
            }
            else {
                queue.addAll(sequence);
                queue.addAll(appended);
            }

            if(queue.size() != 0) {
                current = queue.pollFirst();
            }
        }
    }

    public void enableShuffle()
    {
        synchronized(lock) {
            if(shuffled) {
                return;
            }

            // The queue is rebuilt before the flag is set; a repeat call while shuffled keeps the
            // existing order.
            buildShuffledQueue();
            shuffled = true;
        }
    }

    public void disableShuffle()
    {
        synchronized(lock) {
            if(!shuffled) {
                return;
            }

            // Returns to source order without current, which also brings back items already in
            // history.
            buildOrderedQueue();
            shuffled = false;
        }
    }
}
