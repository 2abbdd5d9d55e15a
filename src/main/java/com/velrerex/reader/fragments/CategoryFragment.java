/*
 * Shows the list of book categories, fetched from the server once per view and shown in a
 * ListView. onStart makes sure the loading dialog exists and calls getCategories. getCategories
 * sends a request only while the list is empty, showing the dialog while it runs and hiding it
 * when a result or failure arrives. onCreateView gives each new view a fresh empty list, so a
 * recreated view fetches again.
 */
package com.velrerex.reader.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.Categories2ListAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.BookCategory;
import com.velrerex.reader.bean.CategoriesList;
import com.velrerex.reader.tasks.CategoriesTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分类主界面
 */
public class CategoryFragment extends BaseFragment {
	private Context context;
	private AppContext appContext = null;
	private ListView lv_bookCategories;
	private List<BookCategory> categories_items = null;
	private Categories2ListAdapter categoriesAdapter;
	private Dialog dlg_loading;

	public CategoryFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		appContext = (AppContext) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fresh list on each view creation makes getCategories fetch again for the new view.
		categories_items = new ArrayList<BookCategory>();
		View v = inflater.inflate(R.layout.fragment_category, container, false);
		lv_bookCategories = (ListView) v.findViewById(R.id.fragment_lv_category);
		return v;
	}
    
	@Override
	public void onStart() {
		super.onStart();
		// The dialog is created once per fragment and reused across onStart calls.
		if (dlg_loading == null)
			dlg_loading = UIHelper.createLoadingDialog(context,"加载中");
		getCategories();
	}

	private void getCategories() {
		// Once categories are loaded, later onStart calls skip the request and keep the existing
		// list.
		if (categories_items.isEmpty()) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("deviceToken", appContext.getDeviceToken());
			params.put("deviceType", 3);
			new CategoriesTask(context, new TaskBase.RequestCallBack<CategoriesList>() {
				@Override
				public void startRequest() {
					// Checking isShowing avoids calling show again if the dialog is already
					// visible.
					if(!dlg_loading.isShowing())
						dlg_loading.show();
				}
				@Override
				public void requestFailed(Exception e) {
					if (getView() == null)
						return;
					if(dlg_loading != null && dlg_loading.isShowing()) 
						dlg_loading.dismiss();
					if(e instanceof AppException){
						new AppException.AppExceptionHander().handleMessage(context,(AppException)e,1);
					}else{
						UIHelper.showFriendlyMsg(context, getString(R.string.socket_exception_error));
					}
				}
				@Override
				public void successRequest(CategoriesList result) {
					if (getView() == null)
						return;
					if(dlg_loading!=null && dlg_loading.isShowing()) 
						dlg_loading.dismiss();
					// The list is replaced, not appended to, and a new adapter is built over it
					// for the list view.
					categories_items.clear();
					categories_items.addAll(result.categories);
					categoriesAdapter = new Categories2ListAdapter(context,categories_items);
					lv_bookCategories.setAdapter(categoriesAdapter);
				}
			}, params).request();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so it is not left showing after the fragment is destroyed. The
		// list, view and adapter references are then dropped.
		if (dlg_loading != null && dlg_loading.isShowing())
			dlg_loading.dismiss();
		categories_items = null;
		lv_bookCategories = null;
		categoriesAdapter = null;
	}
}
