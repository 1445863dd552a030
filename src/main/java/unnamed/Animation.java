/*
 * Loads keyframe tracks from a stream and applies them to scene nodes. The constructor reads a
 * loop length and then, for each track, a bone index, a type and keys into parallel arrays. For
 * each track, animate picks a node from a NodeSource, interpolates the keys around the given time
 * into static scratch buffers, and blends the result into the node's transform by weight. The
 * scratch buffers and the timing counter are static, so every Animation shares them and animate
 * calls must not overlap.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

import com.lorvitor.QuaternionIo;

public final class Animation {

    /**
     * Length of one loop in key-time units; the type 100 key walk adds it to times that wrapped
     * around.
     */
    public int loopLength;
    /**
     * For each track, 255 selects the NodeSource's own node; any other value is passed to
     * getGroup.
     */
    private int boneIndices[];
    private int trackTypes[];
    /**
     * keyTimes[i][k] is the time of key k of track i, kept in stream order, so the interpolation
     * search expects ascending times.
     */
    private int keyTimes[][];
    /**
     * Holds an int[] for type 100 tracks; every other track gets a float[] with a fixed count of
     * floats per key, with key k starting at k*size.
     */
    private Object keyValues[];
    /**
     * Scratch matrices are 4x4 row-major, as Transform.get fills them; A also carries interpolated
     * translations and quaternions in its first entries before the blend.
     */
    private static float scratchMatrixA[]= new float[16];
    private static float scratchMatrixB[]= new float[16];
    private static float scratchQuatA[]= new float[4];
    private static float scratchQuatB[]= new float[4];
    private static Transform scratchTransformA= new Transform();
    private static Transform scratchTransformB= new Transform();
    /**
     * Milliseconds spent inside animate, summed over all instances.
     */
    private static int updateTimeMs= 0;

    Animation() {
    }

    /**
     * Reads a short loop length and a byte track count, then for each track a byte bone index, a
     * byte type, a short key count and the keys; the stream has no markers, so the read order must
     * match its layout exactly.
     */
    public Animation(InputStream stream) {
        loopLength= QuaternionIo.readShort(stream);
        final int num= QuaternionIo.readByte(stream);
        System.out.println("RAnimation.RAnimation. " + loopLength + " Num " + num);
        boneIndices= new int[num];
        trackTypes= new int[num];
        keyTimes= new int[num][];
        keyValues= new Object[num];
        for (int i= 0; i < num; i++) {
            boneIndices[i]= QuaternionIo.readByte(stream);
            final int trackType= QuaternionIo.readByte(stream);
            final int numKeyTimes= QuaternionIo.readShort(stream);
            trackTypes[i]= trackType;
            keyTimes[i]= new int[numKeyTimes];
            if (trackTypes[i] != 100) {
                // Floats per key by type: 26 has 7, 25 has 6, 24 has 1, 0 and 27 to 30 have 3, and
                // every other type has 4, a quaternion.
                int size=4;
                if(trackType==26)
                    size=7;
                else if(trackType==25)
                    size=6;
                else if(trackType==24)
                    size=1;
                else if(trackType==0 || trackType==27 || trackType==28 || trackType==29 || trackType==30)
                    size=3;
                // For example, a type 0 track with 5 keys gets 15 floats, with key 2 at indices 6
                // to 8.
                final float values[]= new float[numKeyTimes * size];
                for (int k= 0; k < numKeyTimes; k++) {
                    keyTimes[i][k]= QuaternionIo.readShort(stream);
                    for (int n= 0; n < size; n++) {
                        values[k * size + n]= QuaternionIo.readFloat(stream);
                    }
                }
                keyValues[i]= values;
            } else {
                final int values[]= new int[numKeyTimes];
                for (int k= 0; k < numKeyTimes; k++) {
                    keyTimes[i][k]= QuaternionIo.readShort(stream);
                    values[k]= QuaternionIo.readInt(stream);
                }
                keyValues[i]= values;
            }
        }
    }

    /**
     * time and lastTime are in key-time units, and types 25 to 27 scale them by 0.001 to seconds.
     * A weight of 1 replaces the affected part of the node's transform, a weight of 0 keeps it,
     * and values in between mix the two. context only gates type 100 tracks.
     */
    public final void animate( final NodeSource nodeSource, final int lastTime, final int time, final float weight, Context context ) {
        final float remaining= ( 1.0f - weight );
        final long updateStart= System.currentTimeMillis();
        for (int i= 0; i < boneIndices.length; i++) {
            if (trackTypes[i] == 100) {
                if ( context != null && keyTimes[i].length != 0) {
                    // walk the keys from the last time up to the current time, wrapping around the loop
                    int key= 0;
                    int loopOffset= 0;
                    boolean reached= false;
                    int endTime= time;
                    // A time that wrapped below lastTime is moved one loop ahead, e.g. lastTime
                    // 900, time 100, loopLength 1000 gives endTime 1100; loopOffset counts loops
                    // passed while walking.
                    if (time < lastTime) {
                        endTime+= loopLength;
                    }
                    // Trace with keys 0 and 500, loopLength 1000, lastTime 900 and time 100: keys
                    // 0 and 500 are below 900; the wrap counts key 0 as 1000 and sets reached;
                    // 1000 is below endTime 1100, so the walk stops at key 500, counted as 1500.
                    while (true) {
                        // Running past the last key restarts at key 0, one loop later.
                        if (key >= keyTimes[i].length) {
                            key= 0;
                            loopOffset+= loopLength;
                        }
                        if (lastTime <= keyTimes[i][key] + loopOffset) {
                            reached= true;
                        }
                        if (reached) {
                            if (endTime <= keyTimes[i][key] + loopOffset) {
                                break;
                            }
                        }
                        key++;
                    }
                }
            } else {
                // Tracks without keys, type 24 tracks (one float a key, which no branch below
                // applies), or calls without a node source, are skipped.
                if (keyTimes [i].length != 0 && nodeSource != null && trackTypes[i] != 24) {
                    // The defaults k1 = k2 = 0 and alpha 0 hold the first key when a track has a
                    // single key.
                    int k1= 0;
                    int k2= 0;
                    float alpha= 0;
                    // Type 40 always goes from key 0 toward key 1, e.g. keyTimes[i][1] 1000 and
                    // time 250 give alpha 0.25; it expects at least two keys and a nonzero second
                    // time.
                    if( trackTypes[i] == 40 ){
                        k2=1;
                        alpha= (float)time/(float)keyTimes[i][1];
                    } else if (keyTimes[i].length > 1) {
                        // Finds the key pair around time, e.g. keys 0, 200, 400 and time 300 give
                        // k1 1, k2 2 and alpha 0.5; a time before the first key, or at or after
                        // the last, reaches the last index and holds the last key.
                        for (int k= 0; k < keyTimes[i].length; k++) {
                            if (k == keyTimes[i].length - 1) {
                                k1= k;
                                k2= 0;
                                alpha= 0;
                                break;
                            }
                            if (keyTimes [i][k] <= time && keyTimes [i][k + 1] > time) {
                                k1= k;
                                k2= (k + 1) % keyTimes[i].length;
                                final int nextTime= keyTimes [i][k + 1];
                                alpha= (float)(time - keyTimes[i][k]) / (nextTime - keyTimes[i][k]);
                                break;
                            }
                        }
                    }
                    // The cast holds because type 100 tracks, the only ones storing int[], never
                    // reach this branch.
                    final float values[]= (float[]) keyValues [i];
                    Node node;
                    if( boneIndices[i] != 255 ) {
                        node= nodeSource.getGroup( boneIndices[ i ] );
                    } else {
                        node= nodeSource.getNode();
                    }
                    // track type 27 writes the matrix itself and skips the blending below
                    applyTrack: {
                    // Type 0 interpolates a translation linearly into scratchMatrixA[0..2].
                    if (trackTypes[i] == 0) {
                        for (int j= 0; j < 3; j++) {
                            scratchMatrixA[ j ]= values [k1 * 3 + j] * (1.0f - alpha) + values [k2 * 3 + j] * alpha;
                        }
                    } else if (trackTypes[i] == 1) {
                        // Type 1 copies both quaternion keys and slerps them by alpha into the
                        // first four entries of scratchMatrixA.
                        scratchQuatA[ 0 ]= values[ k1 << 2 ];
                        scratchQuatA[ 1 ]= values[ (k1 << 2) + 1];
                        scratchQuatA[ 2 ]= values[ (k1 << 2) + 2];
                        scratchQuatA[ 3 ]= values[ (k1 << 2) + 3];
                        scratchQuatB[ 0 ]= values[ k2 << 2];
                        scratchQuatB[ 1 ]= values[ (k2 << 2) + 1];
                        scratchQuatB[ 2 ]= values[ (k2 << 2) + 2];
                        scratchQuatB[ 3 ]= values[ (k2 << 2) + 3];
                        QuaternionIo.slerp( scratchMatrixA, scratchQuatA, scratchQuatB, alpha);
                    } else if( trackTypes[i] == 25 ){
                        // Type 25 uses only key k1: its first three floats plus the next three
                        // scaled by time in seconds, so time 2000 adds twice the second triple.
                        float dt= 0.001f*time;
                        scratchMatrixA[0]= values[k1*6] + values[k1*6+3]*dt;
                        scratchMatrixA[1]= values[k1*6+1] + values[k1*6+4]*dt;
                        scratchMatrixA[2]= values[k1*6+2] + values[k1*6+5]*dt;
                    } else if( trackTypes[i] == 26 ){
                        float dt= 0.001f*time;
                        // Type 26 passes the key's first four floats in scratchMatrixA and its
                        // last three in scratchMatrixB to integrateRotation; the blend reads the
                        // result back from scratchMatrixA as a quaternion.
                        scratchMatrixA[0]= values[k1*7];
                        scratchMatrixA[1]= values[k1*7+1];
                        scratchMatrixA[2]= values[k1*7+2];
                        scratchMatrixA[3]= values[k1*7+3];
                        scratchMatrixB[0]= values[k1*7+4];
                        scratchMatrixB[1]= values[k1*7+5];
                        scratchMatrixB[2]= values[k1*7+6];
                        QuaternionIo.integrateRotation(scratchMatrixA,scratchMatrixB, dt);
                    } else if( trackTypes[i] == 27 ){
                        // Starts from the node's current rotation, so each call builds on the
                        // previous frame's result; dt is the time elapsed since lastTime, in
                        // seconds.
                        node.getTransform(scratchTransformA);
                        scratchTransformA.get( scratchMatrixB );
                        QuaternionIo.matrixToQuaternion( scratchMatrixB, scratchMatrixA);
                        float dt= 0.001f*(time-lastTime);
                        scratchMatrixB[0]= values[k1*3];
                        scratchMatrixB[1]= values[k1*3+1];
                        scratchMatrixB[2]= values[k1*3+2];
                        QuaternionIo.integrateRotation(scratchMatrixA,scratchMatrixB,dt);
                        scratchTransformB.setIdentity();
                        scratchTransformB.postRotateQuat(scratchMatrixA[0],scratchMatrixA[1],scratchMatrixA[2],scratchMatrixA[3]);
                        scratchTransformB.get( scratchMatrixA );
                        // Only the 3x3 rotation part is replaced, so the node's translation in
                        // entries 3, 7 and 11 survives and weight is not applied.
                        scratchMatrixB[0]= scratchMatrixA[0]; scratchMatrixB[1]= scratchMatrixA[1]; scratchMatrixB[2]= scratchMatrixA[2];
                        scratchMatrixB[4]= scratchMatrixA[4]; scratchMatrixB[5]= scratchMatrixA[5]; scratchMatrixB[6]= scratchMatrixA[6];
                        scratchMatrixB[8]= scratchMatrixA[8]; scratchMatrixB[9]= scratchMatrixA[9]; scratchMatrixB[10]= scratchMatrixA[10];
                        break applyTrack;
                    } else if( trackTypes[i] >= 28 && trackTypes[i] <= 30 ) {
                        // set one axis column of the rotation matrix from the key
                        int axis= trackTypes[i]-28; // 0==x, 1==y, 2==z
                        node.getTransform(scratchTransformA);
                        scratchTransformA.get( scratchMatrixB );
                        // The column sits at entries axis, axis+4 and axis+8 of the row-major
                        // matrix.
                        scratchMatrixB[axis]= values[k1*3];
                        scratchMatrixB[axis+4]= values[k1*3+1];
                        scratchMatrixB[axis+8]= values[k1*3+2];
                        // the other axes will be deformed, fix it (truncation errors are inevitable)
                        if( axis!=2 ) {
                            scratchMatrixA[0]= scratchMatrixB[0];
                            scratchMatrixA[1]= scratchMatrixB[4];
                            scratchMatrixA[2]= scratchMatrixB[8];
                            scratchQuatB[0]= scratchMatrixB[1];
                            scratchQuatB[1]= scratchMatrixB[5];
                            scratchQuatB[2]= scratchMatrixB[9];
                            QuaternionIo.cross( scratchQuatA, scratchMatrixA, scratchQuatB );
                            scratchMatrixB[2]= scratchQuatA[0];
                            scratchMatrixB[6]= scratchQuatA[1];
                            scratchMatrixB[10]= scratchQuatA[2];
                        }
                        if( axis!=1 ) {
                            scratchMatrixA[0]= scratchMatrixB[0];
                            scratchMatrixA[1]= scratchMatrixB[4];
                            scratchMatrixA[2]= scratchMatrixB[8];
                            scratchQuatB[0]= scratchMatrixB[2];
                            scratchQuatB[1]= scratchMatrixB[6];
                            scratchQuatB[2]= scratchMatrixB[10];
                            QuaternionIo.cross( scratchQuatA, scratchMatrixA, scratchQuatB );
                            scratchMatrixB[1]= -scratchQuatA[0]; // X x Z gives -Y, hence the negation
                            scratchMatrixB[5]= -scratchQuatA[1];
                            scratchMatrixB[9]= -scratchQuatA[2];
                        }
                        if( axis!=0 ) {
                            scratchMatrixA[0]= scratchMatrixB[1];
                            scratchMatrixA[1]= scratchMatrixB[5];
                            scratchMatrixA[2]= scratchMatrixB[9];
                            scratchQuatB[0]= scratchMatrixB[2];
                            scratchQuatB[1]= scratchMatrixB[6];
                            scratchQuatB[2]= scratchMatrixB[10];
                            QuaternionIo.cross( scratchQuatA, scratchMatrixA, scratchQuatB );
                            scratchMatrixB[0]= scratchQuatA[0];
                            scratchMatrixB[4]= scratchQuatA[1];
                            scratchMatrixB[8]= scratchQuatA[2];
                        }
                        // The rebuilt rotation becomes a quaternion in scratchMatrixA for the
                        // rotation blend below.
                        QuaternionIo.matrixToQuaternion( scratchMatrixB, scratchMatrixA );
                    } else if( trackTypes[i] == 40 ){ // quaternion integration
                        scratchQuatA[0]= values[ k1 << 2 ];
                        scratchQuatA[1]= values[ (k1 << 2) + 1];
                        scratchQuatA[2]= values[ (k1 << 2) + 2];
                        scratchQuatA[3]= values[ (k1 << 2) + 3];
                        scratchQuatB[0]= values[ k2 << 2 ];
                        scratchQuatB[1]= values[ (k2 << 2) + 1];
                        scratchQuatB[2]= values[ (k2 << 2) + 2];
                        scratchQuatB[3]= values[ (k2 << 2) + 3];
                        // Key 1's rotation is scaled by alpha and combined with key 0's, with the
                        // result in scratchMatrixA.
                        QuaternionIo.scaleRotation(scratchQuatB,alpha);
                        QuaternionIo.multiplyQuaternions(scratchMatrixA,scratchQuatA,scratchQuatB);
                    } else {
                        // Any other type turns both keys into rotation matrices and interpolates
                        // all 16 entries linearly; the blend below uses only the upper-left 3x3
                        // part.
                        scratchTransformB.setIdentity();
                        final int ind1= 4 * k1;
                        scratchTransformB.postRotateQuat(values[ ind1  ],values[ ind1 + 1 ],values[ ind1 + 2 ],values[ ind1 + 3 ]);
                        scratchTransformB.get( scratchMatrixB );
                        scratchTransformB.setIdentity();
                        final int ind2= 4 * ( k2 % keyTimes[i].length );
                        scratchTransformB.postRotateQuat(values[ ind2  ],values[ ind2 + 1 ],values[ ind2 + 2 ],values[ ind2 + 3 ]);
                        scratchTransformB.get( scratchMatrixA );
                        for( int j= 0; j < scratchMatrixA.length; j++ ) {
                            scratchMatrixA[j]= scratchMatrixB[j] * (1.0f-alpha) + scratchMatrixA[j] * alpha;
                        }
                    }
                    // Reloads the node's current matrix, which the blend below mixes with.
                    node.getTransform(scratchTransformA);
                    scratchTransformA.get( scratchMatrixB );
                    // Only the translation column, entries 3, 7 and 11, changes here; e.g. weight
                    // 0.25, track x 4 and current x 0 give 1.
                    if( trackTypes[i] == 0 || trackTypes[i] == 25 ) {
                        // translation tracks
                        scratchMatrixB[3]= scratchMatrixA[0] * weight + scratchMatrixB[3] * remaining;
                        scratchMatrixB[7]= scratchMatrixA[1] * weight + scratchMatrixB[7] * remaining;
                        scratchMatrixB[11]= scratchMatrixA[2] * weight + scratchMatrixB[11] * remaining;
                    } else if( trackTypes[i] == 1  || (trackTypes[i]>=26 && trackTypes[i]<=30) || trackTypes[i] == 40) {
                        // quaternion rotation tracks
                        QuaternionIo.matrixToQuaternion( scratchMatrixB, scratchQuatA );
                        // Slerps from the node's current rotation toward the track's by weight,
                        // then writes back only the 3x3 rotation part, which keeps the
                        // translation.
                        QuaternionIo.slerp( scratchQuatB, scratchQuatA, scratchMatrixA, weight );
                        scratchTransformB.setIdentity();
                        scratchTransformB.postRotateQuat( scratchQuatB[0], scratchQuatB[1], scratchQuatB[2], scratchQuatB[3] );
                        scratchTransformB.get(scratchMatrixA);
                        scratchMatrixB[0] = scratchMatrixA[0]; scratchMatrixB[1] = scratchMatrixA[1]; scratchMatrixB[2] = scratchMatrixA[2];
                        scratchMatrixB[4] = scratchMatrixA[4]; scratchMatrixB[5] = scratchMatrixA[5]; scratchMatrixB[6] = scratchMatrixA[6];
                        scratchMatrixB[8] = scratchMatrixA[8]; scratchMatrixB[9] = scratchMatrixA[9]; scratchMatrixB[10] = scratchMatrixA[10];
                    } else {
                        // Remaining types mix the upper-left 3x3 entries one by one and leave the
                        // translation untouched.
                        scratchMatrixB[0]= scratchMatrixA[0] * weight + scratchMatrixB[0] * remaining;
                        scratchMatrixB[1]= scratchMatrixA[1] * weight + scratchMatrixB[1] * remaining;
                        scratchMatrixB[2]= scratchMatrixA[2] * weight + scratchMatrixB[2] * remaining;
                        scratchMatrixB[4]= scratchMatrixA[4] * weight + scratchMatrixB[4] * remaining;
                        scratchMatrixB[5]= scratchMatrixA[5] * weight + scratchMatrixB[5] * remaining;
                        scratchMatrixB[6]= scratchMatrixA[6] * weight + scratchMatrixB[6] * remaining;
                        scratchMatrixB[8]= scratchMatrixA[8] * weight + scratchMatrixB[8] * remaining;
                        scratchMatrixB[9]= scratchMatrixA[9] * weight + scratchMatrixB[9] * remaining;
                        scratchMatrixB[10]= scratchMatrixA[10] * weight + scratchMatrixB[10] * remaining;
                    }
                    }
                    // Every track not skipped above, type 27 included, writes its result back to
                    // the node here.
                    scratchTransformA.set(scratchMatrixB);
                    node.setTransform(scratchTransformA);
                }
            }
        }
        updateTimeMs+= System.currentTimeMillis()-updateStart;
    }
}// Animation
