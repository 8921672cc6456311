/*
 * Shows the fragment_gold layout under a toolbar titled "Digital Gold". When attached, it requires
 * the host context to implement OnFragmentInteractionListener and keeps that reference until
 * detach. Optional param1 and param2 arguments are copied into fields in onCreate.
 */
package com.bridero.services;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Activities that contain this fragment must implement the
 * {@link GoldFragment.OnFragmentInteractionListener} interface.
 */
public class GoldFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    public GoldFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without a bundle both fields stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gold, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.gold_toolbar);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        // The toolbar becomes the host's support action bar, so the host must be an
        // AppCompatActivity or the cast throws.
        act.setSupportActionBar(toolbar);
        act.getSupportActionBar().setTitle("Digital Gold");
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attachment throw a RuntimeException,
        // so the fragment cannot run inside such a host.
        if (context instanceof GoldFragment.OnFragmentInteractionListener) {
            mListener = (GoldFragment.OnFragmentInteractionListener) context;
        }  else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment leaves it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
