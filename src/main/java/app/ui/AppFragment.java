/*
 * Base fragment that tracks whether it is attached, so subclasses can reach the application's task
 * queue, and that keeps the host activity as a context once its view is made. onAttach sets
 * attached to true and onDetach sets it to false, so getTaskQueue returns null after detach.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.api.TaskQueue;
import app.api.TaskQueueProvider;

public abstract class AppFragment extends Fragment {
    Context hostContext;
    /**
     * Null until the first onAttach. getTaskQueue unboxes it, so it may only be called after
     * attach.
     */
    protected Boolean attached;

    public TaskQueue getTaskQueue() {
        if(attached){
            // The application object must implement TaskQueueProvider, otherwise this cast throws
            // ClassCastException.
            return ((TaskQueueProvider)getActivity().getApplication()).getTaskQueue();
        }else{
            return null;
        }
    }


    public void showToast(String msg) {
        Toast.makeText(this.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hostContext is only set when this base onCreateView runs. A subclass that overrides
        // onCreateView without calling super leaves it null.
        hostContext = this.getActivity();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }
}
