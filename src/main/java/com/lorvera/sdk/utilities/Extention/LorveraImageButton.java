/*
 * A RelativeLayout that holds one ImageButton, showing an image decoded from base64 at a size
 * given in dp and pinned to one of five spots in the layout. The constructors that take a size
 * store the context, image, size and position, then call initButton. initButton decodes the image,
 * turns dp into pixels, builds layout params with alignment rules and adds the button as this
 * layout's only child. The update methods then change the drawable, the alignment rules or the
 * size by editing that same button and its layout params. They depend on initButton having run
 * first.
 */
package com.lorvera.sdk.utilities.Extention;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvera.sdk.utilities.Helper.LorveraMRAIDHelper;

public class LorveraImageButton extends RelativeLayout {
	/**
	 * Each constant maps to a pair of RelativeLayout rules: centred on both axes, or aligned to
	 * one vertical and one horizontal parent edge. initButton and updateImagePosition use the same
	 * mapping.
	 */
	public enum LorveraImageButtonPosition {
		LORVERA_IMAGE_BUTTON_POSITION_CENTER,
		LORVERA_IMAGE_BUTTON_POSITION_TOP_LEFT,
		LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT,
		LORVERA_IMAGE_BUTTON_POSITION_BOTTOM_LEFT,
		LORVERA_IMAGE_BUTTON_POSITION_BOTTOM_RIGHT,
	}
	private Context context;
	private ImageButton imageButton;
	private String imageBase64;
	/**
	 * Sizes in dp, not pixels. The constructors and updateImageSize store them, but they are
	 * converted to pixels only when the layout params are set.
	 */
	private Integer width, height;
	private LorveraImageButtonPosition position;
	/**
	 * Sets no fields and never calls initButton, so no inner button exists. updateImage then does
	 * nothing, and the other update methods read layout params from a null button.
	 */
	public LorveraImageButton(Context context) {
		super(context);
	}
	/**
	 * Uses the built-in default image. width, height and position must be non-null, because
	 * initButton unboxes the sizes and switches on the position.
	 */
	public LorveraImageButton(Context context, Integer width, Integer height, LorveraImageButtonPosition position) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.position = position;		
		initButton();
	}
	/**
	 * Same as the constructor above, but the caller's base64 string replaces the built-in image. A
	 * null string falls back to that default image in initButton.
	 */
	public LorveraImageButton(Context context, String imageBase64, Integer width, Integer height, LorveraImageButtonPosition position) {
		super(context);
		this.context = context;
		this.imageBase64  = imageBase64;
		this.width = width;
		this.height = height;
		this.position = position;		
		initButton();
	}
	
	/**
	 * Puts the new drawable into a fresh StateListDrawable under the not-pressed state only, as
	 * initButton does. A null drawable, or a layout with no inner button, leaves the current image
	 * in place.
	 */
	public void updateImage(Drawable mDrawable) {
		if((imageButton != null) && (mDrawable != null)) {
			StateListDrawable stateDrawable = new StateListDrawable();
			// With a negated state, this entry matches any state set that lacks state_pressed.
			stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, mDrawable);
			imageButton.setImageDrawable(stateDrawable);
		}
	}
	/**
	 * Edits the button's existing layout params in place, so the current pixel size and zero
	 * margins are kept. removeRule is available from API level 17.
	 */
	public void updateImagePosition(LorveraImageButtonPosition mPosition) {
		// The rules of the earlier position are removed before the new ones are added.
		RelativeLayout.LayoutParams initParam = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
		for (int rule : new int[] {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}) {
			initParam.removeRule(rule);
		}
		// A null position throws NullPointerException here, after the old rules are already
		// removed.
		switch (mPosition) {
			case LORVERA_IMAGE_BUTTON_POSITION_CENTER:	{
				initParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				initParam.addRule(RelativeLayout.CENTER_VERTICAL);
			}
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_TOP_LEFT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
			}
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_BOTTOM_LEFT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}				
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_BOTTOM_RIGHT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}				
				break;
		}
		// Setting the params again makes the button lay out with the new rules.
		imageButton.setLayoutParams(initParam);
	}
	/**
	 * Stores the new dp sizes and writes the pixel values straight into the button's current
	 * layout params. For example, 30 dp at density 2.0 gives 60 px. Because the params object is
	 * changed in place, the requestLayout at the end is what makes the change visible.
	 */
	public void updateImageSize(int width, int height) {
		RelativeLayout.LayoutParams initParam = (RelativeLayout.LayoutParams)imageButton.getLayoutParams();
		this.width = width;
		this.height = height;
		// applyDimension returns a float, and the cast truncates it. For example, 25 dp at density
		// 1.5 gives 37.5, which becomes 37 px.
		int new_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
				context.getResources().getDisplayMetrics());
		int new_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
				context.getResources().getDisplayMetrics());
		// Enlarge the button on API levels below 19
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			// Integer arithmetic multiplies before dividing. For example, 60 px becomes 60*3/2 =
			// 90, and 45 px becomes 135/2 = 67.
			new_width  = new_width*3/2;
			new_height = new_height*3/2;
		}
		initParam.height = new_height;
		initParam.width  = new_width;
		// Asks this outer layout to lay out again, which also measures the button with its changed
		// params.
		requestLayout();
	}
	/**
	 * Needs context, width, height and position to be set before it runs, which is why both sized
	 * constructors assign them first.
	 */
	private void initButton() {
		// Default button image as base64-encoded PNG
		if(imageBase64 == null) {
			imageBase64 = "iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACnVJREFUeNrsnAtQVOcVx/fJ8nKXl4K8FhB5hSDy8C0ClhSVyhQ1aZNRp6NNTSeZlki0pCRKtWFEiNXW0Zh2tKGZhmqcJjET4wN5ykOsb8UILg9BVFze72W397Qy4zjsvbuwj/vde/4zjuPuGfzuOT++e7/vO/cvFAgE0QIUbyVEABAABAABQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCACbSd+tfSlrgM22dQiaJ7B7WXFV1DpVHHbr6GaadWf95K3KDv7PtkvHcVbX0Hl9RcOssMQBA8ZNnO+e8+Hlrz8i33nk1O7DE+vUgY162l9xm1Yufn77XmWlqCETmugjqN3/tRJ/DhbW9N283lnliQW4mKj5dTlkJADV1zdX33cxpNsnt2+bvkcvEIiz5/wW5gJxAbiaTU9YBQN23rtB97+4oXd6QHpMX4mYn43vxIQeQC8jJVHLKKgAutfadZIpxs5fGVfxyTv7yACc5X4sP1w45gFyYIqfGSkz98TTHhRVce9zwi7nurk62kjC6ODupyHt1iEtYY+dQ1a3HA4N8Kv5r4W6un60JynG2k8xnim3qGv4y+vDVY8QAAPpTZVv5El95c4CLbSJdnK1E5JU0y+ll9aCm5nJbXx8fiv9mjIfHgZUBOdQvCOMq7FxDV5Y5im92AJ7NBPUR7g53QqfbJzNA4JHgr4jqHNRU1nIcgi2xHjPzkv3z5DJJOFPsydtP01M+v11krrGYHQDQv252NPs5yWojZzr+hC7ORixyo+6Jiwc02otVLb09XCx++iIv79xX/P/sYCMOZIo9duXRm6+fuFttzvFYBADQV3Xqh9RSp2yBtzxVKNT/8CkVC53i/RTxYzpdRXlTTzeXip8Z563clag8ZEs999DF6XSCsX2VrRt/farhhrnHZDEAQGfquzp0AkFRnFK+UiQU2uiLk4iEjsv8FElCgbCipLG7kwvF/zDeN2Bngu8RapabThc3ptX1Zxe3rP/9uaZ7lhiXRQEAQUFHtboLcUpFglgkdNC7PhUK7SgIVtmIhWVFqm41ycXfvVwZmBXve5S6Xtrl7uiY7vGHF5o2/7GkpdFSY7M4ACCY2jU6XfkiH/lCaspX6IujbhXSOD/FWi+5TfU3d9WPSCz+kdTAOb9d6FUA10IXNziqbc4ubn4np/RBkyXHZxUAxiGgHvYqqGViNDUtutLFRns6plKriBsnbnU8IKn4X7wasnBD5IzDTHH9I2P3soqa391b3tpi6TFaDQAQPOl3DGgqqOVfJNO9MXyG/coYT8f6f954oiKh+N+8EZaYFua6jymub2Ts9tbTqoyD1Q/brDFOVjSEwI7YJ6sD9yhsJZFMsbAj5vfxpRw2F7/x3dhMpZNsDVNc95Dm6q++rt9eeLPjqbXGatUZYFywBXytvb9kRZBLiB3DEgm2ljdFubvtq2wrY2Pxm7fGvu9rQPHVg5rqN07c3f7vOrVVVzmsAABUrx4armntLUsJdgmwl4qVdLHUTBHKRgig+D4KWRpTXMfAaOnawrqscw1dVt/sYl1PIByNlmyK2DXDQZrIFNvSPfyVb/6lXSwp/gdU8VOZ4h73jxYt+9v1D+o6BofZMG7WNoVCcwTT+TiotWfklHdezU5rjvVBxryd1FI1hSnuUd/oeY/c6u1syjOru4KhPYquQ2ZcD3tHTnvurcnCMXIMALb/dpE0SxELABvvr6Q+pxALgLFP2OsK63YUq7p7zTGOeH/FtOOvhWQb0sJFFf8kVfyP2JxX1iwDmQRLPlj6wRKQLg6WkKtDXENvPOqvgKWlKcewYrazovDVkBxXe+liLhSfKADGITC0zzAl2GWOqnOowlR9hrBbeSwtaK+znSSGKRZ2K5Us360kEgAQ9BnCmUCQm10SXRy0mCXPdo5+OqCpnGqfIfTvHUyZlS+XSV5mij11V71t/pFrBaTkkzgAQHAgBKeDcEBEFwcHTIn+ithBja56si1m0MK1J8kv39FGHMIUW3iz4501X9wpIymXRAIAgqNh6BOAo2IGCFzjlIpFWoGuytgWM2jhyk5Q7re3EQcwxX56uX3TxpM/1JKWR2IBAEGTiFQkLFqiVKyka7iAphPoQIImFEMheFb8QzKJiDY/Wp1g4KPSlvXp36nukJhDogEAPWsXK1mqlC+HNjK9FyoSOsT7KVKolW8pU58h9O9lJ/j+XSIWOtPFabQ69R+KWzbvuNDcQGr+iAcABAWlilG6xFe+DBpK9cVBIyoFQZrcVlwBDaoTxeQn+4dmLvX5h0gkpH1ncVijbd95oXmLJfv3EAAawdTeP6otpaZ66DN00hcHLekLfeRp8J4CtKo//93Rn86OemvezKN0beugwVFt0/vnm962RgsXAkAjeNJ/OjhaFu+viIKXTOhi4SUVeGMJXlqBf3/5s9ClP4+YfpDp/+gbGavL+F6V/hcrtXCZWpz0CIJ1e+4rfrsNaTGD9+7g7x/NcmI0rYAWrm1nGrOO1La3cyVXnDWJgp27w6sDdzvZSmJN8fO6hjSXtnxdn2XN/j28BRgh2AKube2DFrNgpj5DJqkHNVXrCusyqWVnF9fyxHmbODi6LdsckWPI6d1EgtPFpX+9nsmWFi4EYBIC/50ffhOTY0jzxvOCJpOg/bWZPcNjWq7mhldGkYa2b4HY2sJlaqFLF8+FtwC8BeBDIJ8fAjm7DASBBdvpDeG5hrRw6RO0mL0eMeOly2195arOoWEEgBAZY8HGJC5b2XESAGMt2O53DhXx1cqOcwBMxoKNz1Z2nAJgKhZsfLWy4wwAprBg46OVHScAMKUFG9+s7IgHwBwWbHyysiMaAHNasPHFyo5YACxhwcYHKzsiAbCkBRuXrez+N4MJCDsLsJYFG9es7IicAaxpwcYlKzsiAWCDBRsXrOyIvAWgRQyPAUCTKB4DgDZxPAYAjSJ5CgBaxfIYANIt2NhiZUfkMpALFmxssLIjEgAuWbBZ08qOSAC4aMFmDSs7IgHgsgWbJa3siASADxZslrCyIxIAvliwgcxpZUckAHyyYBuXOazsiASAbxZsz8uUVnZEAsBHC7YXZQorOyIB4KsF20SaipUdkQCc3RievCrYJZcpDlq43vu+8XefcMiCTZ/gtTJq7X8xTikPg70Aulh4XY26bTTD62vmGItZzwIM7d/jqgUbk4yxsjNXn6HZZoAzG8N/HOXp+DZTHJct2JhkjJUdbC0v9pU3UTOBSVdFZvMIivVyNOhUbPGn17aev9/VI+Cp4NohB5ALU+SUNQAoZJK5dN9Dc8SsfbUZXLVeMUaQA8gF5GQqOWUVAN3Dmiv6voP2KOiM4bL5krGCXEBOIDeTySnrAKCWOycm+ry1Z+RbPvjvTVaQG8iRMTll5UPg59ef3F/gPU3l5iB1kYlF7kDvnScDx4MPXN6PZabXxxdbi1NDXIaoB0PpeO6KVd0HVhTcOkvUMhDFfiEACAACgACgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUN/RfAQYAqMFkdHrXCysAAAAASUVORK5CYII=";
		}
		// Built with the stored context, not getContext(), so the field must already be assigned.
		imageButton = new ImageButton(context);
		imageButton.setBackgroundColor(Color.TRANSPARENT);
		// The decoded drawable is the one the state list shows when the button is not pressed.
		Drawable img = LorveraMRAIDHelper.getDrawableFromBase64(getResources(), imageBase64);
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, img);
		imageButton.setImageDrawable(stateDrawable);
		imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
		imageButton.setVisibility(ImageView.VISIBLE);
		// The inner button does not handle clicks itself.
		imageButton.setClickable(false);
		// Here the converted size is used as is. The enlargement for older API levels happens only
		// in updateImageSize.
		int new_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
			    context.getResources().getDisplayMetrics());
		int new_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
			    context.getResources().getDisplayMetrics());
		// Created with the pixel size, then given the position rules below before it is attached
		// to the button.
		RelativeLayout.LayoutParams initParam = new RelativeLayout.LayoutParams(new_width, new_height);
		switch (position) {
			case LORVERA_IMAGE_BUTTON_POSITION_CENTER:
				initParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				initParam.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
			case LORVERA_IMAGE_BUTTON_POSITION_TOP_LEFT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
			}
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_BOTTOM_LEFT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}				
				break;
			case LORVERA_IMAGE_BUTTON_POSITION_BOTTOM_RIGHT: {
				initParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				initParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}				
				break;
		
		}
		// With zero margins and zero padding, and the FIT_XY scale type set above, the image is
		// stretched to exactly the computed pixel box.
		initParam.setMargins(0,0,0,0);
		imageButton.setPadding(0, 0, 0, 0);
		imageButton.setLayoutParams(initParam);
		// Adds the button as a child of this layout, so its alignment rules are resolved against
		// this layout's bounds.
		addView(imageButton);
	}

}
