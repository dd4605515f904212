/*
 * Requests the list of departments with "ConsultaDepartamentos" as soon as the screen is created
 * and shows them through PagarAdapter. Tapping an entry opens PagarCategoryActivity with that
 * entry as a JSON extra. While the request runs, progress is shown and the buttons and list are
 * disabled; every IService callback restores them, and a successful reply refills the list. The
 * list is then followed by the static showAnimationDialog, a help overlay shown once per screen
 * type. That overlay places its panels in pre-draw listeners, using three static fields that each
 * call resets.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minotix.dimonex.R;
import com.minotix.dimonex.adapters.PagarAdapter;
import com.minotix.dimonex.efects.SingleAnimation;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.FileManager;
import com.minotix.dimonex.util.JSON;

import java.util.ArrayList;
import java.util.Hashtable;

public class PagarActivity extends Activity
{
	/**
	 * Measured height of the bottom panel; zero means its pre-draw setup has not yet run for the
	 * current dialog.
	 */
	private static int hImage = 0;
	/**
	 * Y position that centres the bottom panel on the screen.
	 */
	private static int hCenter = 0;
	/**
	 * Once-only flag for the top panel's pre-draw setup: 0 before it runs, 1 after.
	 */
	private static int hTop = 0;
	
	private Analytics analytics = null;
	/**
	 * Backing list handed to the adapter; fillList changes it in place so the adapter shows the
	 * new rows.
	 */
	private ArrayList<Hashtable>  array = new ArrayList<Hashtable>();
	private LinearLayout progressLayout = null;
	private ListView listViewContenido = null;
	private PagarAdapter adapter = null;
	/**
	 * Department request in flight; onDestroy cancels it and every callback clears it.
	 */
	private Services services = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_que_pagar);
		this.analytics = new Analytics(this);
		createMainEvents();
	}
	
	private void setProgressVisible(boolean visible)
	{
		if (progressLayout != null)
		{
			if (visible)
			{
				progressLayout.setVisibility(LinearLayout.VISIBLE);
			}
			else
			{
				progressLayout.setVisibility(LinearLayout.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (services != null)
		{
			services.cancel(true);
			services = null;
		}
		if (analytics != null)
		{
			analytics.destroy();
		}
	}
	
	private void cleanService()
	{
		services = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Buttons and list are disabled before another screen opens, so they are re-enabled on
		// return.
		setEnableButtons(true);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		setEnableButtons(true);
	}
	
	private void createMainEvents()
	{
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		listViewContenido = (ListView) findViewById(R.id.listViewContenido);
		
		imageButtonConsult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.isClickable() && v.isEnabled())
				{
					analytics.addPageView("/Android/Click/Consultas/");
					setEnableButtons(false);
					MainActivity.launchMainActivity(PagarActivity.this);
				}
			}
		});
		imageButtonMapa.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.isClickable() && v.isEnabled())
				{
					analytics.addPageView("/Android/Click/Mapa/");
					setEnableButtons(false);
					MainActivity.launchMapaActivity(PagarActivity.this);
				}
			}
		});
		
		// Controls stay disabled and progress stays visible until one of the callbacks below runs.
		setEnableButtons(false);
		setProgressVisible(true);
		
		listViewContenido.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A disabled list ignores taps while loading or while another screen is opening.
				if (listViewContenido.isClickable() && listViewContenido.isEnabled())
				{
					setEnableButtons(false);
					// The entry is a Hashtable from the reply; it is encoded back to JSON and
					// passed as the "json" extra.
					Hashtable item = (Hashtable) parent.getAdapter().getItem(position);
					String json = JSON.encodeHashtable(item);
					Intent intent = new Intent(PagarActivity.this, PagarCategoryActivity.class);
					intent.putExtra("json",json);
					startActivity(intent);
				}
			}
		});
		
		this.adapter = new PagarAdapter(this,R.layout.adapter_que_pagar, array);
		listViewContenido.setAdapter(this.adapter);
		
		// Failures only restore the controls and leave the list empty; only a reply fills it.
		IService iservice = new IService()
		{
			@Override
			public void errorService()
			{
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}
			@Override
			public void errorData()
			{
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}
			@Override
			public void exception()
			{
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}
			@Override
			public void endService(Hashtable data)
			{
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
				fillList(data);
			}
		};
		services = new Services(this, iservice);
		services.execute("ConsultaDepartamentos", "");
	}
	
	private void fillList(Hashtable data)
	{
		// A null or empty reply changes nothing and shows no help dialog.
		if (listViewContenido != null && adapter != null && data != null && data.size() > 0)
		{
			try
			{
				// A missing Departamentos entry clears the list. A value of another type throws on
				// this cast before the clear, and the catch below leaves the list unchanged.
				Hashtable[] departamentos = (Hashtable[]) data.get("Departamentos");
				if (array.size() > 0)
				{
					array.clear();
				}
				if (departamentos != null && departamentos.length > 0)
				{
					for (int i = 0; i < departamentos.length; i++)
					{
						array.add(departamentos[i]);
					}
				}
				// Needed because the array was changed directly, not through the adapter.
				adapter.notifyDataSetChanged();
			}
			catch (Exception e)
			{
				
			}
			// Help for the state list rather than the category one; it is shown whether or not the
			// block above succeeded.
			showAnimationDialog(PagarActivity.this, false, 0);
		}
	}
	
	/**
	 * The context must be an Activity for this cast; returns {width, height} in pixels, e.g.
	 * {1080, 1920}.
	 */
	private static int[] getDisplaySize(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        return new int[] {width,height};
	}
	
	/**
	 * isCategory picks the marker file and the text. top is the target for the top panel and is
	 * used only when isCategory is true.
	 */
	public static void showAnimationDialog(final Context context, final boolean isCategory, final float top)
	{
		final String config = FileManager.fixPath("config");
		if (!FileManager.existFolder(context, config))
		{
			FileManager.createFolder(context, config);
		}
		// The help dialog is shown only once per screen type
		if (!isCategory && FileManager.existFile(context, config, "showState.cfg") || isCategory && FileManager.existFile(context, config, "showCategory.cfg"))
		{
			return;
		}
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_help_1arrow);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		// Reset for each dialog so both pre-draw setups run once more.
		hCenter = 0;
		hImage = 0;
		hTop = 0;
		final int size[] = getDisplaySize(context);
		final LinearLayout linearLayoutAnimationTop = (LinearLayout) dialog.findViewById(R.id.linearLayoutAnimationTop);
		linearLayoutAnimationTop.setVisibility(LinearLayout.INVISIBLE);
		linearLayoutAnimationTop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		ViewTreeObserver vto2 = linearLayoutAnimationTop.getViewTreeObserver();
	    vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
	    {
	        @SuppressWarnings("deprecation")
			@Override
	        public boolean onPreDraw()
			{
				// onPreDraw runs before every frame. The flag limits the setup to the first pass,
				// and returning true lets drawing continue.
				if (hTop == 0)
				{
					hTop = 1;
					// Places the panel its own measured height below the top edge.
					linearLayoutAnimationTop.setY(0+linearLayoutAnimationTop.getMeasuredHeight());
					if (isCategory)
					{
						linearLayoutAnimationTop.setVisibility(LinearLayout.VISIBLE);
				        
				        // A 1500 ms animation toward top is attached to the panel; its listener
				        // does nothing.
				        SingleAnimation anim = new SingleAnimation(linearLayoutAnimationTop, (int)top, false);
				        anim.setDuration(1500);
				        anim.setAnimationListener(new Animation.AnimationListener()
				        {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {}
						});
				        linearLayoutAnimationTop.setAnimation(anim);
					}
				}
		        return true;
	        }
	    });
	    // The marker is written on any cancel: a tap on either panel or the back key, since the
	    // dialog is cancelable. After that the check above skips the dialog. The file is deleted
	    // first so it is created anew.
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				if (isCategory)
				{
					if (FileManager.existFile(context, config, "showCategory.cfg"))
					{
						FileManager.deleteFile(context, config, "showCategory.cfg");
					}
					FileManager.createFile(context, config, "showCategory.cfg", "yes");
				}
				else
				{
					if (FileManager.existFile(context, config, "showState.cfg"))
					{
						FileManager.deleteFile(context, config, "showState.cfg");
					}
					FileManager.createFile(context, config, "showState.cfg", "yes");
				}
			}
		});
		final LinearLayout linearLayoutAnimationBottom = (LinearLayout) dialog.findViewById(R.id.linearLayoutAnimationBottom);
		linearLayoutAnimationBottom.setVisibility(LinearLayout.INVISIBLE);
		// The bottom panel starts at the screen height, just past the bottom edge, and hidden.
		linearLayoutAnimationBottom.setY(size[1]);
		linearLayoutAnimationBottom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.cancel();
			}
		});
		TextView textViewText = (TextView) dialog.findViewById(R.id.textViewText);
		if (isCategory)
		{
			textViewText.setText(context.getResources().getString(R.string.select_category));
		}
		else
		{
			textViewText.setText(context.getResources().getString(R.string.select_state));
		}
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    // The dialog window takes the full display size, so panel positions are in screen pixels.
	    lp.width = size[0];
	    lp.height = size[1];
	    dialog.getWindow().setAttributes(lp);
		
	    ViewTreeObserver vto = linearLayoutAnimationBottom.getViewTreeObserver();
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
	    {
	        @SuppressWarnings("deprecation")
			@Override
	        public boolean onPreDraw()
			{
		        // Runs once per dialog: a 1920 px screen and a 400 px panel give hCenter = (1920 -
		        // 400) / 2 = 760.
		        if (hImage == 0)
				{
					hImage = linearLayoutAnimationBottom.getMeasuredHeight();
					hCenter = (size[1]-linearLayoutAnimationBottom.getMeasuredHeight())/2;
					
					linearLayoutAnimationBottom.setVisibility(LinearLayout.VISIBLE);
			        
			        // The panel is made visible and given a 1500 ms animation toward hCenter.
			        SingleAnimation anim = new SingleAnimation(linearLayoutAnimationBottom, hCenter, true);
			        anim.setDuration(1500);
			        anim.setAnimationListener(new Animation.AnimationListener()
			        {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {}
					});
			        linearLayoutAnimationBottom.setAnimation(anim);
				}
		        return true;
	        }
	    });
	    dialog.show();
	}
	
	private void setEnableButtons(boolean value)
	{
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		// The list is enabled and disabled with the buttons, and its item click handler checks
		// both flags.
		ListView listViewContenido = (ListView) findViewById(R.id.listViewContenido);
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
		listViewContenido.setEnabled(value);
		imageButtonConsult.setClickable(value);
		imageButtonMapa.setClickable(value);
		listViewContenido.setClickable(value);
	}
}
