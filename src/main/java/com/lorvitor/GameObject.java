/*
 * Shows one networked object in the 3D world, built from resources that are loaded in the
 * background. The constructor queues a mesh and a texture request. The loader thread later calls
 * onLoad, which attaches the mesh under the parent's group or the world and applies the texture.
 * On the game thread, advance steps the node tween, ticks the head of the animation chain and
 * queues a text label. The synchronized methods keep the node and the animation chain consistent
 * between the two threads.
 */
package com.lorvitor;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import unnamed.Animation;
import unnamed.ImageTexture;
import unnamed.NodeSource;
import unnamed.SceneRenderer;

public final 
class GameObject extends NodeTweener implements LoadListener {
	/**
	 * When a parent is set, the mesh is attached to group parentSlot of the parent's node.
	 * Otherwise it is attached to the scene world.
	 */
	private GameObject parent;
	private int parentSlot = -1;

	// Current appearance
	private int appearanceId = -1;
	/**
	 * The id is kept so the previous texture can be released when a new one arrives.
	 */
	private ImageTexture appearance;

	// Label text
	private String text;
	private int color;
	private float textOffsetY;

	// Current appearance animation
	private Timer animations;


	/**
	 * The loader handles requests in queue order and retries the head until it loads, so the mesh
	 * arrives before the texture and the texture callback finds node set.
	 */
	public GameObject(int objectId, GameObject parent, int parentChild, int id, int appearance) {
		this.parent = parent;
		this.parentSlot = parentChild;

		Loader.request(Loader.Type_Mesh, id, id, this);

		loadAppearance(appearance);
	}

	public final void destroy() {
		// Queued behind any pending loads, the callback detaches the node after them.
		Loader.requestCallback(-1, this, this);
	}

	public synchronized final void advance(float delta) {
		super.advance(delta);

		if (animations != null) {
			// The delta is converted from seconds to milliseconds, so 0.033f becomes 33.
			int ms = (int)(delta * 1000.0f);
			animations.tick((NodeSource)node, ms, null);
			// A negative fraction marks the head animation as finished, and its successor becomes
			// the new head.
			if (animations.fraction < 0.0f) {
				animations = animations.next;
			}
		}

		if (node != null && text != null) {
			// Elements 3, 7 and 11 of the matrix are the node's translation. The label is raised
			// by textOffsetY on the third axis.
			node.getTransform(tmpTransform);
			tmpTransform.get(tmpMatrix);
			GameCanvas.scene.addLabel(tmpMatrix[3], tmpMatrix[7], tmpMatrix[11] + textOffsetY, text, color);
		}
	}

	public final void loadAppearance(int id) {
		Loader.request(Loader.Type_Texture, id, id, this);
	}

	public synchronized final void addAnimation(int id, int time, boolean keep) {
		Timer anim = new Timer(id, time, !keep);
		Loader.request(Loader.Type_Animation, id, id, this);

		// A non-kept animation goes after the leading non-looping ones, any other goes first
		if (keep == false && animations != null && animations.looping == false) {
			Timer last = animations;
			while (last.next != null && last.next.looping == false) {
				last = last.next;
			}
			anim.next = last.next;
			last.next = anim;
		} else {
			if (animations != null) {
				anim.next = animations;
			}
			animations = anim;
		}
	}

	public final void loadAudio(int id) {
		Loader.request(Loader.Type_Audio, id, id, this);
	}
	
	public final void setText(String text, int color, float height) {
		this.text = text;
		this.color = color;
		this.textOffsetY = height;
	}

	public synchronized final void onLoad(int type, int id, Object result) {
		System.out.println("GameObject.onLoad " + type + " " + id + " " + result);

		// Type -1 comes from destroy; it detaches the node and releases nothing.
		if (type == -1) {
			detachNode();
			return;
		}

		// Any previous mesh is detached before it is replaced. Setting running lets the tween
		// start.
		if (type == Loader.Type_Mesh) {
			detachNode();
			node = (Node)result;
			if (parent != null) {
				((NodeSource)parent.node).getGroup(parentSlot).addChild(node);
			}
			else {
				GameCanvas.scene.world.addChild(node);
			}
			running = true;
		}
		else if (type == Loader.Type_Texture) {
			// The old texture is released by its stored id before the new one replaces it.
			if (appearance != null) {
				Loader.requestRelease(Loader.Type_Texture, appearanceId, this);
			}
			appearanceId = id;
			appearance = (ImageTexture)result;
			SceneRenderer.applyTexture((NodeSource)node, 0, appearance);
		}
		else if (result instanceof Animation) {
			// The loaded animation is bound to the first timer with this id that has no listener
			// yet.
			for (Timer next = animations; next != null; next = next.next) {
				if (next.index == id && next.listener == null) {
					System.out.println("Found animation");
					next.listener = (Animation)result;
					break;
				}
			}
		}
		else if (type == Loader.Type_Audio) {
			// The audio is played once, without looping.
			GameCanvas.audioPlayer.play(result, false);
		}
	}

	private void detachNode() {
		if (node != null && node.getParent() != null) {
			Group g = (Group)node.getParent();
			g.removeChild(node);
		}
	}
}
