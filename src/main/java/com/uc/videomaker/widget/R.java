package com.uc.videomaker.widget;

public final class R {
    public static final class anim {
        public static final int toast_in_from_bottom=0x7f01000c;
        public static final int toast_in_from_top=0x7f01000d;
        public static final int toast_out_to_bottom=0x7f01000e;
        public static final int toast_out_to_top=0x7f01000f;
        public static final int v_overshoot_interpolator=0x7f010010;
    }
    public static final class attr {
        public static final int riv_border_color=0x7f0200d3;
        public static final int riv_border_width=0x7f0200d4;
        public static final int riv_corner_radius=0x7f0200d5;
        public static final int riv_corner_radius_bottom_left=0x7f0200d6;
        public static final int riv_corner_radius_bottom_right=0x7f0200d7;
        public static final int riv_corner_radius_top_left=0x7f0200d8;
        public static final int riv_corner_radius_top_right=0x7f0200d9;
        public static final int riv_mutate_background=0x7f0200da;
        public static final int riv_oval=0x7f0200db;
        public static final int riv_tile_mode=0x7f0200dc;
        public static final int riv_tile_mode_x=0x7f0200dd;
        public static final int riv_tile_mode_y=0x7f0200de;
    }
    public static final class drawable {
        public static final int toast_round_black_bg=0x7f0600bb;
        public static final int toast_round_white_bg=0x7f0600bc;
    }
    public static final class id {
        public static final int clamp=0x7f07002c;
        public static final int content=0x7f070035;
        public static final int indicator_container=0x7f070051;
        public static final int mirror=0x7f07005f;
        public static final int repeat=0x7f07006e;
        public static final int scroll_view=0x7f070076;
        public static final int title_container=0x7f07009c;
    }
    public static final class layout {
        public static final int pager_navigator_layout=0x7f09002e;
        public static final int pager_navigator_layout_no_scroll=0x7f09002f;
        public static final int toast_black_round=0x7f090035;
        public static final int toast_white_round=0x7f090036;
    }
    public static final class string {
        public static final int app_name=0x7f0b0027;
    }
    public static final class style {
        public static final int VToastBottom=0x7f0c0116;
        public static final int VToastTop=0x7f0c0117;
    }
    public static final class styleable {
        public static final int[] RoundedImageView={ 0x0101011d, 0x7f0200d3, 0x7f0200d4, 0x7f0200d5, 0x7f0200d6, 0x7f0200d7, 0x7f0200d8, 0x7f0200d9, 0x7f0200da, 0x7f0200db, 0x7f0200dc, 0x7f0200dd, 0x7f0200de };
        public static final int RoundedImageView_android_scaleType=0;
        public static final int RoundedImageView_riv_border_color=1;
        public static final int RoundedImageView_riv_border_width=2;
        public static final int RoundedImageView_riv_corner_radius=3;
        public static final int RoundedImageView_riv_corner_radius_bottom_left=4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right=5;
        public static final int RoundedImageView_riv_corner_radius_top_left=6;
        public static final int RoundedImageView_riv_corner_radius_top_right=7;
        public static final int RoundedImageView_riv_mutate_background=8;
        public static final int RoundedImageView_riv_oval=9;
        public static final int RoundedImageView_riv_tile_mode=10;
        public static final int RoundedImageView_riv_tile_mode_x=11;
        public static final int RoundedImageView_riv_tile_mode_y=12;
    }
}
