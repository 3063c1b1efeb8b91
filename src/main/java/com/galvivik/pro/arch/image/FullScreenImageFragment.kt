/*
 * Displays one FileManagerItem's image full screen, loading it with Glide into a PhotoView, and
 * shows a download-completed snackbar when the app-wide downloaded flag turns true. The item is
 * read from the arguments bundle in onCreate, so newInstance must put it there before then.
 * Loading and observing both wait for the view to exist.
 */
package com.galvivik.pro.arch.image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.model.FileManagerItem

class FullScreenImageFragment : Fragment() {

    private val imageTag = "image"
    private lateinit var imageModel: FileManagerItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the arguments lack a parcelable under this key, and newInstance is what puts
        // it there.
        imageModel = arguments?.getParcelable(imageTag)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_image_full_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            Glide.with(it)
                .load(imageModel.path)
                .into(requireView().findViewById<PhotoView>(R.id.image))
        }

        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed,
        // even if the fragment itself lives on.
        App.downloaded.observe(viewLifecycleOwner, Observer {
            if (it)
                Snackbar.make(
                    requireView().findViewById<PhotoView>(R.id.image),
                    R.string.download_completed,
                    Snackbar.LENGTH_SHORT
                ).show()
            // Reset after a true value so a later observer does not show the download snackbar
            // again.
            if (it) App.downloaded.value = false
        })
    }

    companion object {

        @JvmStatic
        fun newInstance(image: FileManagerItem) = FullScreenImageFragment().apply {
            // imageTag resolves on the new fragment instance that the outer apply receives, so
            // this key matches the one onCreate reads.
            arguments = Bundle().apply {
                putParcelable(imageTag, image)
            }
        }
    }
}
