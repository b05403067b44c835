/*
 * Shows one tutorial page per fragment and provides the adapter that pages through them. A
 * Tutorial holds resource ids and display flags. addTutorial stores it in the fragment's argument
 * Bundle under the Tutorial class name, and onCreateView reads it back to set the background image
 * and the description text. The adapter keeps its own fragment list, and setViewPager must be
 * called before addTutorial or addFragment, because both scroll the pager to the newly added last
 * page.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TutorialContentFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.opening_tutorial_content, container, false);
        // A fragment from addEmptyFragment has an empty Bundle, so it passes this check, gets null
        // from getSerializable below, and shows the bare layout.
        if (getArguments() == null) {
            return rootView;
        }
        // The key is the class's toString form and must match the key addTutorial uses.
        final Tutorial tutorial = (Tutorial) getArguments().getSerializable(Tutorial.class.toString());

        if (tutorial == null) {
            return rootView;
        }
        final ImageView bgImage = (ImageView) rootView.findViewById(R.id.opening_tutorial_background);
        // A null background id leaves the layout's default image.
        if (bgImage != null && tutorial.bg != null) {
            bgImage.setImageResource(tutorial.bg);
        }
        final TextView description = (TextView) rootView.findViewById(R.id.opening_tutorial_description);
        if (description != null && tutorial.desc != null) {
            // The color field is a color resource id, resolved through ResourceUtils.
            if (tutorial.color != null) {
                description.setTextColor(ResourceUtils.getColor(tutorial.color));
            }
            // hasShadow defaults to false, so unless setHasShadow(true) was called, the shadow is
            // removed and a light sans-serif typeface is applied.
            if (!tutorial.hasShadow) {
                description.setShadowLayer(0,0,0, Color.TRANSPARENT);
                description.setTypeface(Typeface.create ("sans-serif-light", Typeface.NORMAL));
            }

            // CDATA tutorials render the string resource as HTML; others pass the resource id
            // directly to setText.
            if (tutorial.isCDATAString) {
                description.setText(Html.fromHtml(getString(tutorial.desc)));
            } else {
                description.setText(tutorial.desc);
            }
        }
        return rootView;
    }

    static class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        private ViewPager viewPager;
        /**
         * getItem returns these stored instances rather than creating new ones.
         */
        private final List<TutorialContentFragment> fragments = new ArrayList<>();

        TutorialPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addTutorial(final Serializable tutorial) {
            Bundle arg = new Bundle();
            arg.putSerializable(Tutorial.class.toString(), tutorial);
            TutorialContentFragment fragment = new TutorialContentFragment();
            fragment.setArguments(arg);
            addFragment(fragment);
        }

        public void addFragment(final TutorialContentFragment fragment) {
            fragments.add(fragment);
            notifyDataSetChanged();

            // Throws if setViewPager has not been called. After a third page is added, getCount()
            // is 3, so the pager smoothly scrolls to index 2.
            viewPager.setCurrentItem(getCount() -1, true);
        }

        /**
         * Unlike addFragment, this does not move the pager.
         */
        void addEmptyFragment() {
            Bundle arg = new Bundle();
            TutorialContentFragment fragment = new TutorialContentFragment();
            fragment.setArguments(arg);
            fragments.add(fragment);
            notifyDataSetChanged();
        }

        /**
         * POSITION_NONE makes the pager recreate every page on each notifyDataSetChanged, so newly
         * added fragments appear.
         */
        @Override
        public int getItemPosition(Object object) {
            // Return POSITION_NONE, to let notifyDataSetChanged work
            return POSITION_NONE;
        }

        void setViewPager(final ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        /**
         * If no pager is set yet, the listener is silently dropped.
         */
        void addPageChangeListener(final ViewPager.OnPageChangeListener listener) {
            if (viewPager != null) {
                viewPager.addOnPageChangeListener(listener);
            }
        }
    }

    public static class Tutorial implements Serializable {
        /**
         * All four are resource ids, and null means not set. The flags default to false.
         */
        Integer bg, desc, title, color;
        boolean isCDATAString, hasShadow;

        /**
         * Parameter order is bg, title, desc, which differs from the order of the field
         * declarations.
         */
        public Tutorial(final Integer bg, final Integer title, final Integer desc) {
            this.bg = bg;
            this.desc = desc;
            this.title = title;
        }

        /**
         * Each setter returns this for chaining, e.g. new Tutorial(bg, title,
         * desc).setColor(c).setHasShadow(true).
         */
        public Tutorial setCdataString() {
            this.isCDATAString = true;
            return this;
        }

        public Tutorial setColor(final Integer color) {
            this.color = color;
            return this;
        }

        public Tutorial setHasShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }
    }
}
