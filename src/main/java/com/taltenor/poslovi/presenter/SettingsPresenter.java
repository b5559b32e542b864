/*
 * Loads and saves the user's notification setting and the city and category lists for the settings
 * fragment. getSettings fetches settings by the user's token and shows them; saveSettings turns
 * the chosen city and category lists into ID maps and sends them with the notification value. Both
 * create the service per call, run on a new thread, report on the main thread, stop when the
 * fragment detaches, and route errors to handleError while hiding progress.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.lorlerex.domain.User;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Settings;
import com.taltenor.poslovi.fragment.settings.SettingsFragment;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.SettingsService;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsPresenter extends BasePresenter{

    private SettingsFragment settingsFragment;
    private SettingsService settingsService;

    public SettingsPresenter(SettingsFragment settingsFragment) {
        super(settingsFragment.getActivity());
        this.settingsFragment = settingsFragment;
    }

    public void getSettings(User user){
    
        // A null user returns before any request, so the fragment's progress state is left
        // unchanged.
        if(user == null){
            return;
        }

        // The service is rebuilt on each call and stored in the field, replacing any earlier
        // instance.
        settingsService = ServiceGenerator.getInstance().createService(SettingsService.class, settingsFragment.getActivity());

        settingsService.getSettings(user.getToken())
            .compose(RxLifecycle.bindUntilFragmentEvent(settingsFragment.lifecycle(), FragmentEvent.DETACH))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Settings>(){
                @Override
                public void onCompleted(){
                    
                }
                
                @Override
                public void onError(Throwable e){
                    SettingsPresenter.this.handleError(e, settingsFragment.getActivity(), "GET v2/user/{user_id}/settings");
                    settingsFragment.showProgress(false);
                }
    
                @Override
                public void onNext(Settings settings){
    
                    // No finishing check is made here, unlike saveSettings; the response reaches
                    // the fragment as long as it has not detached.
                    settingsFragment.showSettings(settings);
                    settingsFragment.showProgress(false);
                }
            });
    }

    /**
     * Both user and settings must be non-null, because they are dereferenced before the request is
     * built and, unlike getSettings, there is no early return.
     */
    public void saveSettings(User user, Settings settings){
    
        // Get service instance
        settingsService = ServiceGenerator.getInstance().createService(SettingsService.class, settingsFragment.getActivity());
    
        // Convert lists of Settings objects into arrays of Settings IDs
        Map<String, String> citiesIDs = Util.createCitiesIDs(settings.getCities());
        Map<String, String> categoriesIDs = Util.createCategoriesIDs(settings.getCategories());
    
        // Send updated settings to service and provide observer for feedback
        settingsService.saveSettings(user.getToken(), settings.getNotifications(), citiesIDs, categoriesIDs)
            .compose(RxLifecycle.bindUntilFragmentEvent(settingsFragment.lifecycle(), FragmentEvent.DETACH))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted(){}
    
                    @Override
                    public void onError(Throwable e){
    
                        SettingsPresenter.this.handleError(e, settingsFragment.getActivity(), "PUT v2/user/{user_id}/settings");
                        settingsFragment.showProgress(false);
                    }
        
                    @Override
                    public void onNext(Void settings){
        
                        // Show short message to user
                        if(settingsFragment != null && settingsFragment.getActivity() != null && !settingsFragment.getActivity().isFinishing()){
            
                            // The toast uses the activity as context, and progress is hidden only
                            // on this path while the activity is still alive and not finishing.
                            Toast.makeText(settingsFragment.getActivity(), R.string.settings_saved_successfully, Toast.LENGTH_LONG).show();
                            settingsFragment.showProgress(false);
                        }
                    }
                });
    }
}
