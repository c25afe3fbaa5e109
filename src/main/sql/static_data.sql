-- Static data (places, categories and their search options) that StaticDataDbHelper copies to databases/data.cur.
-- The raw file is made from this script: rm -f src/main/res/raw/static_data.db && sqlite3 src/main/res/raw/static_data.db < src/main/sql/static_data.sql
PRAGMA page_size = 1024;
-- StaticDataDbHelper's version: no onCreate/onUpgrade runs on the copy.
PRAGMA user_version = 2;

CREATE TABLE `places` (`_id` INTEGER, `parentId` INTEGER, `name` VARCHAR, `zipCode` VARCHAR, `latitude` DOUBLE PRECISION, `longitude` DOUBLE PRECISION, `type` INTEGER, `url` VARCHAR, PRIMARY KEY (`_id`));
CREATE TABLE `categories` (`type` INTEGER, `_id` INTEGER, `parentId` INTEGER, `name` VARCHAR, PRIMARY KEY (`_id`));
CREATE TABLE `categoryValues` (`categoryId` INTEGER NOT NULL, `_id` INTEGER, `params` VARCHAR, `placeIds` VARCHAR, `value` VARCHAR, PRIMARY KEY (`_id`));
CREATE TABLE `categoryOptions` (`caption` VARCHAR, `categoryId` INTEGER NOT NULL, `groupName` VARCHAR, `_id` INTEGER, `name` VARCHAR, `pickList` VARCHAR, `type` INTEGER, PRIMARY KEY (`_id`));

-- places: roots have parentId 0; searchable places are the leaves; url = site, optionally with one sub-area segment
INSERT INTO places VALUES
    (1, 0, 'united states', '', 0, 0, 0, ''),
    (2, 0, 'canada', '', 0, 0, 0, ''),
    (3, 0, 'UK', '', 0, 0, 0, ''),
    (10, 1, 'SF bay area', '94103', 37.7749, -122.4194, 1, 'http://sfbay.craigslist.org/'),
    (11, 10, 'south bay', '95113', 37.3382, -121.8863, 2, 'http://sfbay.craigslist.org/sby/'),
    (12, 10, 'east bay', '94612', 37.8044, -122.2712, 2, 'http://sfbay.craigslist.org/eby/'),
    (13, 10, 'san francisco', '94103', 37.7749, -122.4194, 2, 'http://sfbay.craigslist.org/sfc/'),
    (14, 1, 'sacramento', '95814', 38.5816, -121.4944, 1, 'http://sacramento.craigslist.org/'),
    (15, 1, 'los angeles', '90012', 34.0522, -118.2437, 1, 'http://losangeles.craigslist.org/'),
    (16, 1, 'new york', '10007', 40.7128, -74.0060, 1, 'http://newyork.craigslist.org/'),
    (17, 16, 'manhattan', '10036', 40.7831, -73.9712, 2, 'http://newyork.craigslist.org/mnh/'),
    (18, 16, 'brooklyn', '11201', 40.6782, -73.9442, 2, 'http://newyork.craigslist.org/brk/'),
    (20, 2, 'toronto', 'M5H', 43.6532, -79.3832, 1, 'http://toronto.craigslist.org/'),
    (21, 2, 'vancouver', 'V6B', 49.2827, -123.1207, 1, 'http://vancouver.craigslist.org/'),
    (30, 3, 'london', 'WC2N', 51.5074, -0.1278, 1, 'http://london.craigslist.org/');

-- categories: roots have parentId 0; type 3 is shown as "parent - name"
INSERT INTO categories VALUES
    (0, 100, 0, 'for sale'),
    (0, 101, 100, 'cars+trucks'),
    (3, 102, 101, 'by owner'),
    (3, 103, 101, 'by dealer'),
    (0, 104, 100, 'furniture'),
    (0, 200, 0, 'housing'),
    (0, 201, 200, 'apts / housing'),
    (0, 202, 200, 'rooms / shared'),
    (0, 300, 0, 'jobs'),
    (0, 301, 300, 'software / qa / dba'),
    (0, 400, 0, 'gigs'),
    (0, 401, 400, 'computer gigs');

-- categoryValues: value = path after search/[sub/]; params = extra query text; placeIds '' = for every place
INSERT INTO categoryValues VALUES
    (100, 1, '', '', 'sss'),
    (101, 2, '', '', 'cta'),
    (102, 3, '', '', 'cto'),
    (103, 4, '', '', 'ctd'),
    (104, 5, '', '', 'fua'),
    (200, 6, '', '', 'hhh'),
    (201, 7, 'availabilityMode=0', '', 'apa'),
    (202, 8, '', '', 'roo'),
    (300, 9, '', '', 'jjj'),
    (301, 10, '', '', 'sof'),
    (400, 11, '', '', 'ggg'),
    (401, 12, '', '', 'cpg');

-- categoryOptions: type 0 NUMBER, 1 BOOLEAN, 2 TEXT, 3 MULTI_CHOICE, 4 SINGLE_CHOICE; child categories inherit them;
-- pickList "shown=sent;..." with index 0 the unset default; groupName '' = no group header
INSERT INTO categoryOptions VALUES
    ('min price', 100, 'price', 1, 'forSalePriceMin', NULL, 0),
    ('max price', 100, 'price', 2, 'forSalePriceMax', NULL, 0),
    ('make / model', 101, 'vehicle', 3, 'autoMakeModel', NULL, 2),
    ('min year', 101, 'vehicle', 4, 'autoMinYear', NULL, 0),
    ('max year', 101, 'vehicle', 5, 'autoMaxYear', NULL, 0),
    ('min odometer', 101, 'vehicle', 6, 'autoMilesMin', NULL, 0),
    ('max odometer', 101, 'vehicle', 7, 'autoMilesMax', NULL, 0),
    ('paint color', 101, 'vehicle', 8, 'autoPaintColor', 'any;black=1;blue=2;green=3;grey=4;red=6;white=9', 3),
    ('transmission', 101, 'vehicle', 9, 'autoTransmission', 'any;manual=1;automatic=2', 3),
    ('min rent', 200, 'price', 10, 'housingPriceMin', NULL, 0),
    ('max rent', 200, 'price', 11, 'housingPriceMax', NULL, 0),
    ('bedrooms', 200, 'rooms', 12, 'housingBedroomsCount', 'any;1+=1;2+=2;3+=3;4+=4', 4),
    ('bathrooms', 200, 'rooms', 13, 'housingBathroomsCount', 'any;1+=1;2+=2;3+=3', 4),
    ('cats ok', 200, 'pets', 14, 'housingCatsAllowed', NULL, 1),
    ('dogs ok', 200, 'pets', 15, 'housingDogsAllowed', NULL, 1),
    ('no smoking', 200, '', 16, 'NoSmoking', NULL, 1),
    ('housing type', 201, '', 17, 'housingType', 'any;apartment=1;condo=2;house=6;townhouse=9', 3),
    ('telecommute', 300, '', 18, 'jobsIsTelecommute', NULL, 1),
    ('part-time', 300, '', 19, 'jobsIsPartTime', NULL, 1),
    ('pay', 400, '', 20, 'gigsPay', 'any;paid=yes;unpaid=no', 4);
